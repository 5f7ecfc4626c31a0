/*
 * A callback pair for a background request: onSendData turns a command byte into an AnswerPair,
 * and onReceivedData receives it.
 */
package ru.talmelia.MirageInformer;

public interface OnAsyncRequestListener {
    void onReceivedData(AnswerPair ret);
    AnswerPair onSendData(byte command);
}
