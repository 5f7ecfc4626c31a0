/*
 * Immutable holder that returns a MiragePacket together with an error text; the constructor stores
 * both exactly as given, with no checks.
 */
package ru.talmelia.MirageInformer;

/**
 * Pair of class MiragePacket and string (Error text)
 */
public final class AnswerPair
{
    private final MiragePacket mrgPacket;

    private final String errorText;

    public AnswerPair(MiragePacket mrgPacket, String errorText)
    {
        this.mrgPacket = mrgPacket;
        this.errorText = errorText;
    }

    public MiragePacket getMrgPacket() {
        return mrgPacket;
    }

    public String getErrorText() {
        return errorText;
    }
}
