/*
 * Runs one request: doInBackground passes the first execute argument to the listener's onSendData
 * on the worker thread, and onPostExecute hands the resulting AnswerPair to onReceivedData on the
 * main thread.
 */
package ru.talmelia.MirageInformer;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class PcnRequestAsyncTask extends AsyncTask<Byte, Void, AnswerPair> {

    /**
     * The listener is held weakly so the task does not keep it alive. If it has been collected, no
     * request is sent and no callback runs.
     */
    private WeakReference<OnAsyncRequestListener> listenerRef;

    PcnRequestAsyncTask(OnAsyncRequestListener listener){
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected AnswerPair doInBackground(Byte... bytes) {
        OnAsyncRequestListener listener = listenerRef.get();
        if (listener != null){
            return listener.onSendData(bytes[0]);
        }

        return null;
    }

    @Override
    protected void onPostExecute(AnswerPair answerPair) {
        super.onPostExecute(answerPair);
        OnAsyncRequestListener listener = listenerRef.get();
        if (listener != null)
            listener.onReceivedData(answerPair);
    }
}
