// Replacement for the outside library (JLayer MP3 decoder), written from this project's callers.
package javazoom.jl.decoder;

public class Header
{
}
