// Stand-in for the card framework library, written from this project's calls; not the real library.
package opencard.core.util;

public class OpenCardPropertyLoadingException extends Exception
{
}
