/*
 * The player's settings, kept by the MIDlet across displays and saved by Host: sound 0 off or 1 on,
 * difficulty 0 to 2.
 */
public final class Settings
{
    public int sound = 1;
    public int difficulty = 1;
}
