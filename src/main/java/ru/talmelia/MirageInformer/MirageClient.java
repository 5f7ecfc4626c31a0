/*
 * Keeps one TCP session with the server and routes the packets that arrive on it. Start connects,
 * opens the streams and then loops on the calling thread until Stop or a failure. Each pass reads
 * into a receive buffer, cuts out one whole packet with MiragePacket.ParseAnswer and dispatches
 * it. Events go to the listener's onData and are acknowledged at once, test answers go to onTest,
 * and most other answers are queued for ReadAnswer. That lets a caller send a request with
 * SocketSend and then wait for its reply. After ten seconds without traffic a test request is sent
 * to keep the line alive.
 */
package ru.talmelia.MirageInformer;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MirageClient {
    /**
     * Start creates out and in after connecting. Before that, SocketSend and SocketRead hit null
     * and report failure through their catch blocks.
     */
    private DataOutputStream out;
    private DataInputStream in;
    /**
     * Start calls the listener without a null check, so SetListener must come before Start.
     */
    private OnClientListener Listener = null;
    /**
     * Volatile because Stop must run on a thread other than the one blocked in Start, while
     * Start's loop keeps reading the flag.
     */
    private volatile boolean mRun = false;


    // Filled by the receive loop and emptied by ReadAnswer on another thread.
    List<MiragePacket> Answers = Collections.synchronizedList(new ArrayList<MiragePacket>());


    /**
     * Start reads the address and port only when it connects, so changing them later does not
     * affect an open session.
     */
    public String ServerAddress = "";
    public int  ServerPort    =  7010;
    private Socket socket = null;

    public void SetListener(OnClientListener listener) {
        Listener = listener;
    }

    /**
     * The callbacks run on the thread that runs Start. onConnected follows stream setup.
     * onDisconnected comes when connecting fails or the session ends, and always before that
     * path's onError message.
     */
    public interface OnClientListener {
        void onData(MiragePacket pack);
        void onConnected();
        void onDisconnected();
        void onError(String msg);
        void onTest();
    }

    /**
     * Writes the whole array and flushes it. Any exception, including one from calling before
     * Start has opened the stream, gives false instead of propagating.
     */
    public boolean SocketSend (byte[] data) {
        try {
            out.write(data);
            out.flush();
            Log.d("mit", "sent   " + data.length + "   bytes OK");
        }
        catch (Exception ex) {
            Log.d("УЧС","ОШИБКА ПРИ ОТПРАВКЕ: " + ex.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Sets the read timeout to timeout ms on every call, then reads up to max bytes into data at
     * offs. Returns the count read, 0 when the timeout expires with nothing read, and -1 at end of
     * stream or on any other exception.
     */
    public int SocketRead (byte[] data, int offs, int max, int timeout) {
        try {
            socket.setSoTimeout (timeout);
            int ReadCount = in.read(data,offs,max);
            Log.d("mit","read   " + ReadCount + "   bytes OK");
            return ReadCount;
        }
        catch (SocketTimeoutException ex) {
            return 0;
        }
        catch(Exception ex) { return -1; }
    }

    /**
     * Polls Answers about once a millisecond until it holds a packet or MaxTime ms have passed,
     * and returns null on timeout. Otherwise it removes and returns the oldest answer, so answers
     * come back in arrival order. A MaxTime of 0 or less returns null at once when the queue is
     * empty.
     */
    public MiragePacket ReadAnswer(int MaxTime)
    {
        long startTime = System.currentTimeMillis();
            while (Answers.size() == 0) {
                if (System.currentTimeMillis() - startTime < MaxTime) {
                   try {
                        Thread.sleep(1);
                   }
                    catch (Exception ex) {};
                }
                else return null;
            }

            for (int i = 0; i < Answers.size(); i++) {

            }

            MiragePacket pack = Answers.get(0);
            Answers.remove(0);
            return pack;
    }


    /**
     * Blocks until the session ends. It resolves ServerAddress, then each loop pass runs the idle
     * check, one 100 ms read and at most one packet dispatch.
     */
    public void Start()
    {
        // Because the flag is set here, a Stop called before Start has no effect.
        mRun = true;
        InetAddress address;

        try {
            address = InetAddress.getByName(ServerAddress);
            InetSocketAddress sockaddr = new InetSocketAddress(address, ServerPort);
            socket = new Socket();
            // The connect waits up to 15000 ms. A timeout, refusal or unresolved host goes to the
            // catch, which reports onDisconnected and onError and returns without opening streams.
            socket.connect(sockaddr, 15000);
        }
        catch(Exception ex) {
            try {
                Listener.onDisconnected();
                Log.d("ОТЛАДКА СЧЕТЧИКА", "Запуск дисконекта на 124");
                Listener.onError("Не удалось подключиться");
                return;
            }
            catch (Exception exx) {
                Listener.onDisconnected();
                Log.d("ОТЛАДКА СЧЕТЧИКА","Запуск дисконекта на 263");
                if (socket.isClosed())
                    if (mRun)
                        Listener.onError("Разрыв соединения");
            }
            return;
        }

        try {
            out = new DataOutputStream(socket.getOutputStream());
            in = new DataInputStream(socket.getInputStream());


            // onConnected fires only after both streams exist, so SocketSend already works inside
            // it.
            Listener.onConnected();

            // recvBuffer keeps ReadCount unconsumed bytes starting at index 0. Reads append after
            // them, and parsed packets are shifted out from the front.
            byte[] recvBuffer = new byte[65535];
            int ReadCount = 0;
            // SUPERTIMEOUT is the idle time in ms. With the last bytes read at time 0, the first
            // pass after 10000 ms sends a test packet, and its successful send resets lastTraffic.
            long SUPERTIMEOUT = 10000;
            long lastTraffic = System.currentTimeMillis();
            // isConnected stays true once a socket has connected, even after close. So only mRun
            // and isClosed end the loop here; the error paths leave by return.
            while (mRun && socket.isConnected() && !socket.isClosed()) {

                if ((System.currentTimeMillis()-lastTraffic) > SUPERTIMEOUT)
                {
                    MiragePacket packet =  MiragePacket.MakeTestRequest();
                    Log.d("ОТЛАДКА ТЕСТОВ", "Условие выполнено по времени: " + (System.currentTimeMillis()-lastTraffic));
                    if (!SocketSend(packet.Data)) {
                        Listener.onDisconnected();
                        Log.d("ОТЛАДКА СЧЕТЧИКА","Запуск дисконекта на 148");
                        Listener.onError("Ошибка на сервере");
                        socket.close();
                        return;
                    }
                    else lastTraffic = System.currentTimeMillis();

                }

                int readcount = 0;
                try {
                    // Appends after the bytes already buffered, limited to the free space. The 100
                    // ms timeout keeps the loop coming back to the idle check while the line is
                    // quiet.
                    readcount = SocketRead(recvBuffer, ReadCount, 65535-ReadCount, 100);
                    if (readcount > 0) {
                        lastTraffic = System.currentTimeMillis();
                        ReadCount += readcount;
                    }
                }
                catch (Exception ex) {
                    readcount = -1;
                }

                // A negative count means end of stream or a read failure and ends the session. A
                // timeout gives 0 and falls through, so bytes already buffered are still parsed.
                if (readcount < 0)
                {
                    Listener.onDisconnected();
                    Log.d("ОТЛАДКА СЧЕТЧИКА","Запуск дисконекта на 177");
                    Listener.onError("Ошибка на сервере");
                    socket.close();
                    return;
                }
                else
                if (ReadCount != 0) {
                    try {
                        Log.d ("---", "ReadCount:" + ReadCount);
                        // Returns null until the whole packet stated in its header is buffered.
                        // The parsed packet then refers to recvBuffer itself, not a copy.
                        MiragePacket packet = MiragePacket.ParseAnswer (recvBuffer, ReadCount);

                        if (packet != null) {
                            // Answers are routed by query code: test answers only reach onTest,
                            // answers to SEND_EVENT are dropped, and every other answer is queued
                            // for ReadAnswer.
                            if (packet.IsAnswer == 1) {
                                if (packet.QueryCode==MiragePacket.QUERY_TEST)
                                {
                                    Log.d ("---", "MainActivity received");
                                    Listener.onTest();
                                }
                                else if (packet.QueryCode==MiragePacket.SEND_EVENT)
                                {
                                    // Answers to sent events are not queued
                                }
                                else {
                                    Answers.add(packet);
                                    Log.d ("---", "Answers size: " + Answers.size());
                                }
                            }
                            else {

                                // Any packet not flagged as an answer is treated as an event. Only
                                // PUT_EVENT parses as EventPacket, so for other codes the cast
                                // throws and the catch swallows it. No acknowledgement goes out,
                                // but the packet is still removed from the buffer below.
                                try {
                                    Log.d ("---", "Event");

                                    // Events whose ObjectNumber is -1 are not passed to onData,
                                    // but they are still acknowledged below.
                                    if (((MiragePacket.EventPacket)packet).Event.ObjectNumber != -1) {
                                        Listener.onData(packet);
                                    }
                                    MiragePacket EventPacket = MiragePacket.MakeEventReceivedAnswer(((MiragePacket.EventPacket) packet).Event.Id);
                                    Log.d ("---", "Event answer (" + ((MiragePacket.EventPacket)packet).Event.Id+")");
                                    SocketSend (EventPacket.Data);
                                    Log.d ("---", "Event answer OK");
                                }
                                catch (Exception eee) {}
                            }

                            try {
                                // Moves the bytes after this packet to the front. For example,
                                // with 30 bytes buffered and a 20-byte packet, 10 bytes end up at
                                // index 0 and ReadCount becomes 10. If the copy throws, ReadCount
                                // is set to 0 and the whole buffer is discarded.
                                System.arraycopy(recvBuffer, packet.Length, recvBuffer, 0, ReadCount - packet.Length);
                            }
                            catch (Exception ex) {ReadCount = 0;}
                            if (ReadCount != 0)
                                ReadCount -= packet.Length;
                        }
                    }
                    catch (Exception ex) {}
                }
            }

            // onError is reported only when the socket was closed while mRun was still set. After
            // Stop, the exit gives only onDisconnected.
            Listener.onDisconnected();
            Log.d("ОТЛАДКА СЧЕТЧИКА","Запуск дисконекта на 254");
            if (socket.isClosed())
            {
                if (mRun)
                    Listener.onError("Разрыв соединения");
            }
            socket.close();

        }
        catch(Exception ex) {
            // Any exception during stream setup or in the loop ends the same way, with the close
            // attempted quietly.
            Listener.onDisconnected();
            Log.d("ОТЛАДКА СЧЕТЧИКА","Запуск дисконекта на 263");
            if (socket.isClosed())
                if (mRun)
                    Listener.onError("Разрыв соединения");
            try {
                socket.close();
            }
            catch (Exception exx) {}
            return;
        }
    }

    /**
     * Only clears the flag. Start exits at its next loop check, within about one 100 ms read
     * timeout, and closes the socket.
     */
    public void Stop() {
        mRun = false;
    }
}
