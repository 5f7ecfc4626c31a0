/*
 * Shows one object's plan images, lets the user pan and pinch-zoom them, and lets them page
 * through, add, download and delete them. Each image lives in preferences slots keyed by
 * ObjectNumber and slot index: file name, directory path, a name and view values. Navigation, the
 * file chooser, the server download and delete all change ImageNumber and ImageCount, rewrite the
 * slots through InsertImage or ShiftImages, and then redraw through LoadImage and checkButtons.
 * The activity also starts and binds MirageService, and it mirrors the connection state in its
 * parent's views. Service callbacks are posted to a Handler so they are handled on the UI thread.
 */
package ru.talmelia.MirageInformer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

/**
 * Expects to run inside a parent activity: the connection-state views, startService, bindService
 * and unbindService all go through getParent().
 */
public class SchemeActivity extends Activity implements View.OnClickListener, MirageService.OnMirageServiceListener {

    /* Handler events/states */
    public final int HE_STATE = 0;
    /**
     * Values of Message.what: onStateChanged posts HE_STATE and onEvent posts HE_EVENT, and the
     * handler built in CreateHandler switches on them.
     */
    public final int HE_EVENT = 3;
    /**
     * Created and shown in LoadImageAsyncTask.onPreExecute, and dismissed in its onPostExecute.
     */
    ProgressDialog pd;
    private final String CLASS_TAG = "MessagesActivity";

    /**
     * Идентификатор объекта
     */
    public int ObjectID = 0;
    /**
     * Part of every preferences key, so each object keeps its own slots:
     * Map_<ObjectNumber>_<index>_name/_file/_path/_S/_X/_Y, plus Map_<ObjectNumber>_ImageNumber
     * and _ImageCount.
     */
    public String ObjectNumber = "";
    /**
     * Index of the slot on screen; navigation and restore keep it within 0..ImageCount-1, or at 0
     * when there are no slots.
     */
    public int ImageNumber = 0;
    /**
     * Number of filled slots, indexed 0..ImageCount-1; slot loops and the arrow visibility depend
     * on it.
     */
    public int ImageCount = 0;
    /**
     * Scroll offset set by the centering in onActivityResult and reset to 0 elsewhere; the pinch
     * branch adds it to the midpoint of the two fingers.
     */
    int ScroollToX = 0;
    int ScroollToY = 0;
    ImageView image;
    /**
     * Current zoom factor; the pinch gesture only accepts values from 0.2 to 5.0, and LoadImage
     * resets it to 1.
     */
    float scale = 1.f;

    /**
     * ImageZooming is true from a second finger going down until a pointer or the last finger goes
     * up; it makes ACTION_MOVE scale instead of scroll.
     */
    boolean ImageZooming, ImageMovement;
    long ImagePressStart;
    ImageView LeftImage, RightImage;
    /**
     * Self reference handed to LoadImageAsyncTask from inside the dialog listener, where this is
     * the listener.
     */
    SchemeActivity activity;
    View LeftBtn, RightBtn;
    Intent intent;
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected; SendEvent and onResume
     * touch Service only while it is true.
     */
    boolean bound = false;
    /**
     * mx/my hold the last accepted position of the first finger, and sx/sy the position of the
     * second finger. The pinch uses the distance between them as the previous spread.
     */
    float mx, my, sx, sy;
    /**
     * Текущее состояние соединения
     */
    public int CurrentState = MirageService.STATE_DISCONNECTED;

    /**
     * Хэндлер для обработки событий от сервиса
     */
    Handler handler;

    /**
     * Сервис, ответственный за связь с хостом
     */
    MirageService Service;

    /**
     * Коннектор к Service
     */
    ServiceConnection sConn;
    /**
     * These three views come from the parent's layout, not from scheme_activity, and only
     * SetConnectionState changes them.
     */
    ProgressBar Progress;
    ImageView Image;
    TextView ConnectionStateTxt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheme_activity);
        activity = this;
        final Intent intent = getIntent();
        ObjectNumber = intent.getStringExtra("ObjectNumber");
        ObjectID = intent.getIntExtra("ObjectID", 0);

        image = (ImageView) findViewById(R.id.imageView1);
        SharedPreferences pref = getPreferences(MODE_PRIVATE);

        // Restores the last shown slot only if a selection was saved, clamping it into range:
        // saved ImageNumber 3 with ImageCount 3 becomes 0, and -1 becomes 0.
        if (pref.contains("Map_" + ObjectNumber + "_ImageNumber")) {
            ImageNumber = pref.getInt("Map_" + ObjectNumber + "_ImageNumber", 0);
            ImageCount = pref.getInt("Map_" + ObjectNumber + "_ImageCount", 0);
            if (ImageNumber >= ImageCount) ImageNumber = 0;
            if (ImageNumber < 0) ImageNumber = 0;

            LoadImage(ImageNumber);
        } else
            image.setScaleType(ImageView.ScaleType.MATRIX);

        // Single-finger drags scroll the view and two-finger spreads change scale. Every event is
        // consumed, and exceptions are only logged.
        image.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                try {
                    image.setOnTouchListener(null);

                    switch (event.getAction()) {

                        // A second finger starts a pinch; its position becomes the reference for
                        // the next move, with the first finger's reference staying in mx/my.
                        case MotionEvent.ACTION_POINTER_2_DOWN:
                        case MotionEvent.ACTION_POINTER_3_DOWN:
                            //Второе нажатие
                            ImageZooming = true;
                            sx = event.getX(1);
                            sy = event.getY(1);
                            Log.d("---", "ACTION_POINTER_DOWN");
                            break;
                        // When one of two fingers lifts, the remaining finger's position becomes
                        // mx/my, so a later drag continues from it without a jump. If index 0
                        // lifted, the remaining finger is pointer 1.
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_POINTER_2_UP:
                        case MotionEvent.ACTION_POINTER_3_UP:
                            int index = event.getActionIndex();
                            float x1 = event.getX();
                            float y1 = event.getY();
                            float x2 = event.getX(1);
                            float y2 = event.getY(1);
                            if (index == 0) {
                                mx = x2;
                                my = y2;
                            } else {
                                mx = x1;
                                my = y1;
                            }

                            ImageZooming = false;
                            Log.d("---", "ACTION_POINTER_N_UP");
                            Log.d("---", "mx: " + mx + " my: " + my +"idx:"+index);

                            break;

                        //Нажатие на экран пальцем
                        case MotionEvent.ACTION_DOWN:

                            // Start of a gesture: the first finger's position is the reference
                            // that ACTION_MOVE measures drag distance from.
                            mx = event.getX();
                            my = event.getY();

                            ImagePressStart = System.currentTimeMillis();
                            ImageMovement = false;
                            Log.d("---", "ACTION_DOWN");
                            Log.d("---", "mx: " + mx + " my: " + my);

                            break;

                        //отпускаем нажатый палец
                        case MotionEvent.ACTION_UP:
                            ImageZooming = false;
                            Log.d("---", "ACTION_UP");
                            Log.d("---", "mx: " + mx + " my: " + my);
                            SaveMatrix();
                            break;

                        //палец находится в движении
                        case MotionEvent.ACTION_MOVE:
                            int dx, dy;

                            float x = event.getX();
                            float y = event.getY();

                            //Масштабирование двумя пальцами
                            if (ImageZooming) {
                                float x22 = event.getX(1);
                                float y22 = event.getY(1);

                                // The scale factor is the ratio of the current finger spread to
                                // the previous one. For example, fingers 120 px apart that were
                                // 100 px apart give n = 1.2, so a scale of 1.0 becomes 1.2.
                                double d1 = Math.sqrt(Math.pow(x22 - x, 2) + Math.pow(y22 - y, 2));
                                double d2 = Math.sqrt(Math.pow(sx - mx, 2) + Math.pow(sy - my, 2));
                                double n = d1 / d2;
                                // Changes that would leave 0.2..5.0 are refused; the branch below
                                // only moves the references, so the next move compares against the
                                // current spread.
                                if ((scale * n) >= 0.2 && (scale * n) <= 5.0) {
                                    scale = (float) (scale * n);
                                    Log.d("---", "Scale is:" + scale);
                                    Matrix matrix = image.getImageMatrix();
                                    matrix.setScale(scale, scale);
                                    image.setImageMatrix(matrix);

                                    image.invalidate();

                                    double cx = (x + x22) / 2.f + ScroollToX;
                                    double cy = (y + y22) / 2.f + ScroollToY;
                                    dx = (int) (cx * n - cx);
                                    dy = (int) (cy * n - cy);
                                    if (dx != 0 || dy != 0) {
                                        Log.d("---", "dx: " + dx + " dy: " + dy);
                                    }
                                } else {
                                    // Refused scale: the current positions become the reference,
                                    // so the next ratio starts from the present spread instead of
                                    // piling up.
                                    sx = x22;
                                    sy = y22;
                                    mx = x;
                                    my = y;
                                    ImageMovement = true;
                                    Log.d("---", "Scale is:" + scale);
                                    break;
                                }
                                // The second finger's reference is updated here, and the first
                                // finger's after the if-chain, so the next ratio compares
                                // consecutive moves.
                                sx = x22;
                                sy = y22;
                                image.invalidate();
                            } else if (Math.abs((int) (mx - x)) > 5 || Math.abs((int) (my - y)) > 5) {
                                dx = (int) (mx - x);
                                dy = (int) (my - y);
                                if (dx > 50)
                                    Log.d("---", "dx: " + dx + " dy: " + dy);
                                Log.d("---", "dx: " + dx + " dy: " + dy);
                                // The scroll follows the finger by the difference from the
                                // reference; a finger moving right (x growing) gives a negative
                                // delta, so the content moves with it.
                                image.scrollBy((int) (mx - x), (int) (my - y));
                                image.invalidate();
                            } else {
                                // Movement under the threshold leaves mx/my unchanged, which keeps
                                // the accumulated distance.
                                break;
                            }
                            mx = x;
                            my = y;
                            ImageMovement = true;
                            Log.d("---", "ACTION_MOVE");
                            Log.d("---", "mx: " + mx + " my: " + my);
                            break;
                    }
                } catch (Exception ex) {
                    // Any failure in the gesture code, such as reading pointer 1 when it is
                    // missing, ends here, and the listener is still reattached below.
                    Log.d("exception", ex.getMessage());
                }
                image.setOnTouchListener(this);
                // Returning true keeps the rest of the gesture coming to this listener.
                return true;
            }

        });

        // Request code 1 is matched in onActivityResult, which reads the GetFileName and GetPath
        // extras from the chooser.
        findViewById(R.id.LoadBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SchemeActivity.this, FileChooser.class);
                startActivityForResult(intent, 1);
            }
        });

        findViewById(R.id.LoadFromMCBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(SchemeActivity.this);
                dialog.setTitle("Загрузка");
                dialog.setMessage("Загрузить изображения с сервера?");
                dialog.setPositiveButton("Да", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The download runs on a background thread; the task shows a progress
                        // dialog and jumps to the last slot when done.
                        LoadImageAsyncTask loadTask = new LoadImageAsyncTask(activity);
                        loadTask.execute();
                        dialog.dismiss();
                    }
                });
                dialog.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();

            }
        });

        findViewById(R.id.RemoveBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(SchemeActivity.this);
                dialog.setTitle("Удаление плана");
                dialog.setMessage("Удалить изображение плана?");
                dialog.setPositiveButton("Да", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deleting the current slot: the view goes back to the placeholder icon
                        // with reset scroll and scale before the slot keys are cleared.
                        image.setImageResource(android.R.drawable.ic_menu_save);

                        ScroollToX = 0;
                        ScroollToY = 0;
                        scale = 1;
                        image.setScaleType(ImageView.ScaleType.MATRIX);
                        image.invalidate();
                        SharedPreferences pref = getPreferences(MODE_PRIVATE);
                        SharedPreferences.Editor ed = pref.edit();

                        ed.remove("Map_" + ObjectNumber + "_" + ImageNumber + "_name");
                        ed.remove("Map_" + ObjectNumber + "_" + ImageNumber + "_file");
                        ed.remove("Map_" + ObjectNumber + "_" + ImageNumber + "_path");

                        // RemoveMatrix clears the view values of the current slot with its own
                        // editor. ShiftImages then moves every later slot down one index and needs
                        // ImageCount to still be the old count, so the decrements come after it.
                        RemoveMatrix();
                        ShiftImages(ImageNumber, ed, pref);
                        // For example, ImageCount 3 and deleting slot 1: slot 2 moves to 1, slot 2
                        // is cleared, ImageCount becomes 2 and the previous slot 0 is shown.
                        if (ImageNumber > 0) ImageNumber--;
                        if (ImageCount > 0) ImageCount--;
                        ed.putInt("Map_" + ObjectNumber + "_ImageNumber", ImageNumber);
                        ed.putInt("Map_" + ObjectNumber + "_ImageCount", ImageCount);
                        ed.apply();
                        LoadImage(ImageNumber);
                        checkButtons();
                        dialog.dismiss();
                    }
                });
                dialog.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();

            }
        });

        LeftBtn = findViewById(R.id.LeftButton);
        RightBtn = findViewById(R.id.RightButton);

        LeftImage = (ImageView) findViewById(R.id.LeftImage);
        RightImage = (ImageView) findViewById(R.id.RightImage);

        // The parent's views are looked up once here; SetConnectionState updates them later.
        Progress = (ProgressBar) this.getParent().findViewById(R.id.ConnectionProgress);
        Image = (ImageView) this.getParent().findViewById(R.id.ConnectionImage);
        ConnectionStateTxt = (TextView) getParent().findViewById(R.id.ConnectionStateTxt);

        LeftBtn.setOnClickListener(this);
        RightBtn.setOnClickListener(this);


        // Sets the arrows and the delete button for the restored or default ImageNumber and
        // ImageCount.
        checkButtons();
        /* Создаю хэндлер и коннектор к сервису */
        CreateHandler();
        // The handler has to exist before binding, because onServiceConnected registers this
        // activity as the listener, and its callbacks post to the handler.
        BindToService();


    }

    protected void CreateHandler() {


        // Created from onCreate, so the handler is tied to the UI thread, and handleMessage may
        // touch views and start activities.
        handler = new Handler() {

            public void handleMessage(android.os.Message msg) {
                try {

                    switch (msg.what) {

                        case (HE_STATE):
                            SetConnectionState(msg.arg1, (String) msg.obj);
                            break;
                        case (HE_EVENT):
                            MirageEvent event = (MirageEvent) msg.obj;
                            // While the crew is on an alarm or on an object, every event is marked
                            // handled. Type 2 subtype 45 also sends code 27, sets the status free
                            // and returns to the map screen.
                            if ((MainMapActivity.SelectedStatus == MainMapActivity.STATUS_ON_ALARM || MainMapActivity.SelectedStatus == MainMapActivity.STATUS_ON_OBJECT)) {


                                Service.SetHandled(0);
                                if (event.EventType == 2) {
                                    switch ((int) event.EventSubType) {


                                        case (45): {
                                            SendEvent(ObjectID, (byte) 27, "Вызов отменен оператором");
                                            MainMapActivity.SelectedStatus = MainMapActivity.STATUS_FREE;
                                            final Intent intent = new Intent(SchemeActivity.this.getParent(), MainMapActivity.class);
                                            SchemeActivity.this.getParent().startActivity(intent);
                                            break;
                                        }
                                    }
                                }
                            } else if (event.EventType == 2) {
                                // When the crew is not on an alarm or an object, only event type 2
                                // subtype 29 acts, by opening the map screen through the parent.
                                switch ((int) event.EventSubType) {


                                    case (29): {

                                        final Intent intent = new Intent(SchemeActivity.this.getParent(), MainMapActivity.class);
                                        SchemeActivity.this.getParent().startActivity(intent);
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                    // Any failure, including a cast of msg.obj, is logged, and the message is
                    // dropped.
                    Log.e(CLASS_TAG, "Ошибка в хэндлере обработки новых событий");
                }

            }

        };
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the crew is on an alarm.
        if (MainMapActivity.SelectedStatus != MainMapActivity.STATUS_ON_ALARM)
            super.onBackPressed();
    }

    /**
     * Starts the service and then binds to it with flags 0. Without BIND_AUTO_CREATE, the bind
     * only connects to a service already created, which is why startService comes first.
     */
    protected void BindToService() {

        intent = new Intent(this, MirageService.class);

        sConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Service = ((MirageService.ListenerBinder) binder).getService();
                bound = true;

                SetConnectionState(Service.State, Service.StateText);

                Service.SetListener(SchemeActivity.this);
            }

            public void onServiceDisconnected(ComponentName name) {
                bound = false;
            }
        };

        getParent().startService(intent);
        if (!getParent().bindService(intent, sConn, 0)) {
            Log.d(CLASS_TAG, "Something is wrong");
        }
    }

    /**
     * Events are dropped while not bound, since Service is null until the first connection.
     */
    public void SendEvent(long objectId, byte EventCode, String EventDesc) {
        if (bound) {
            Service.SendEventAsync(objectId, EventCode, EventDesc);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the status line from the service's current fields when the screen comes back.
        if (bound) {
            SetConnectionState(Service.State, Service.StateText);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sConn != null) {
            // Unbinds through the parent, the same context the bind used; sConn is set in
            // BindToService, which onCreate always calls.
            getParent().unbindService(sConn);

        }
    }

    /**
     * Runs LoadImages off the UI thread between a progress dialog and a redraw. Each phase
     * re-reads the weak reference and skips its work if the activity is gone.
     */
    static class LoadImageAsyncTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<SchemeActivity> listenerRef;

        LoadImageAsyncTask(SchemeActivity activity) {


            // A weak reference, so the running task does not keep a finished activity alive.
            listenerRef = new WeakReference<SchemeActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            SchemeActivity listener = listenerRef.get();

            if (listener != null) {

                listener.pd = new ProgressDialog(listener);
                listener.pd.setMessage("Загрузка изображений");
                // The dialog cannot be dismissed by the user; only onPostExecute closes it.
                listener.pd.setCancelable(false);
                listener.pd.setIndeterminate(true);

                listener.pd.show();


            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            SchemeActivity listener = listenerRef.get();

            if (listener != null) {
                try {
                    // Any exception from the download is printed, and onPostExecute still runs.
                    listener.LoadImages();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


            return null;
        }

        @Override
        protected void onPostExecute(Void waitVal) {

            SchemeActivity listener = listenerRef.get();

            if (listener != null) {
                if (listener.pd != null) {
                    listener.pd.dismiss();
                    // Shows the last slot, which LoadImages also set as ImageNumber, and refreshes
                    // the arrows for the new count.
                    listener.LoadImage(listener.ImageCount - 1);
                    listener.checkButtons();
                }

            }
        }
    }

    public void LoadImages() {
        // Asks the service for the server's image count and names, then downloads each image whose
        // name is not in a local slot and appends it as a new slot. Runs on the background thread,
        // so messages go through showToast.
        AnswerPair Pair = Service.GetObjectImageNumber(ObjectID);

        if (Pair.getMrgPacket() != null) {
            MiragePacket.GetObjectImageCountAnswerPacket packet = null;
            try {
                packet = (MiragePacket.GetObjectImageCountAnswerPacket) Pair.getMrgPacket();
            } catch (Exception ex) {
                Log.d(CLASS_TAG, "Не удалось привести пакет к типу (MiragePacket.GetObjectImageCountAnswerPacket)");
                showToast("Не удалось получить изображение с сервера");
                return;
            }

            // A server count of zero ends the download before the receiving flag is set.
            if (packet.ImageNumber == 0) {
                showToast("На сервере нет изображений");
                return;
            }
            // The receiving flag is set on the service before the download loop, and cleared at
            // the loop's early returns and after it.
            Service.setReceivingImageFlag(true);

            for (int i = 0; i < packet.ImageNumber; i++) {
                // Images are matched by server name among slots 0..ImageCount-1, so a second
                // download skips those already stored.
                if (!checkImagePresense(packet.ImageNames.get(i))) {

                    byte[] ImageBinary = Service.GetObjectImage(ObjectID, i);

                    if (ImageBinary != null) {
                        if (ImageBinary.length != 0) {

                            try {
                                // The file name is made unique with the object id and current
                                // millis, in the public Pictures directory.
                                String ImageName = ObjectID + "_" + System.currentTimeMillis() + "_Image.jpg";

                                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
                                File file = new File(path, ImageName);
                                // If the file already exists, it is deleted and created again, so
                                // the write starts from an empty file.
                                if (!file.createNewFile()) {
                                    file.delete();
                                }
                                file.createNewFile();
                                FileOutputStream outStream = new FileOutputStream(file);
                                outStream.write(ImageBinary);
                                outStream.flush();
                                outStream.close();

                                SharedPreferences pref = getPreferences(MODE_PRIVATE);
                                SharedPreferences.Editor ed = pref.edit();
                                try {

                                    ScroollToX = 0;
                                    ScroollToY = 0;
                                    scale = 1.f;


                                    // The new image goes into slot ImageCount, right after the
                                    // existing ones, with the server name kept for the next
                                    // presence check.
                                    ed.putString("Map_" + ObjectNumber + "_" + ImageCount + "_name", packet.ImageNames.get(i));
                                    ed.putString("Map_" + ObjectNumber + "_" + ImageCount + "_file", ImageName);
                                    ed.putString("Map_" + ObjectNumber + "_" + ImageCount + "_path", path);
                                } catch (Exception ex) {
                                    ScroollToX = 0;
                                    ScroollToY = 0;
                                    scale = 1.f;

                                    ed.remove("Map_" + ObjectNumber + "_" + ImageCount + "_name");
                                    ed.remove("Map_" + ObjectNumber + "_" + ImageCount + "_file");
                                    ed.remove("Map_" + ObjectNumber + "_" + ImageCount + "_path");
                                }

                                // Clears view values left in this slot index, so the new image
                                // starts from defaults.
                                ed.remove("Map_" + ObjectNumber + "_" + ImageCount + "_S");
                                ed.remove("Map_" + ObjectNumber + "_" + ImageCount + "_X");
                                ed.remove("Map_" + ObjectNumber + "_" + ImageCount + "_Y");

                                // The count grows only after the slot keys are written. A failed
                                // write in the try above is logged and skipped, and the loop goes
                                // on with the next image.
                                ImageCount++;

                                ed.putInt("Map_" + ObjectNumber + "_ImageNumber", ImageNumber);
                                ed.putInt("Map_" + ObjectNumber + "_ImageCount", ImageCount);


                                ed.apply();
                            } catch (Exception ex) {
                                Log.e(CLASS_TAG, "SaveImage exception");
                            }

                        } else {

                            // An empty reply stops the whole download; images saved before it stay
                            // recorded.
                            showToast("На ПЦН план объекта отсутствует");
                            Service.setReceivingImageFlag(false);
                            return;
                        }
                    } else {
                        // A null reply also stops the download, with the images already saved
                        // kept.
                        showToast("Не удалось получить изображение объекта");
                        Service.setReceivingImageFlag(false);
                        return;
                    }

                }

            }
            Service.setReceivingImageFlag(false);
            // After a download, the last slot becomes current; 0 if there are no slots.
            ImageNumber = ImageCount - 1;
            if (ImageNumber < 0) ImageNumber = 0;
        } else {

            showToast(Pair.getErrorText());
        }
    }

    /**
     * LoadImages runs on the task's background thread, so its messages are shown from the UI
     * thread.
     */
    void showToast(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(SchemeActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Linear search over the filled slots for a stored name equal to SearchImageName. Absent name
     * keys read as the fixed default literal instead of null, so equals is never called on null.
     */
    public boolean checkImagePresense(String SearchImageName) {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        for (int i = 0; i < ImageCount; i++) {
            String ImageName = pref.getString("Map_" + ObjectNumber + "_" + i + "_name", "cocacolasprite");
            if (ImageName.equals(SearchImageName))
                return true;
        }
        return false;
    }

    /**
     * Deletes slot number by copying every later slot one index down, then clearing the slot at
     * the end. ImageCount must still be the old count. For example, count 3 and number 1: slot 2
     * is copied to 1, then slot 2 is cleared; for number 2, nothing is copied and slot 2 is
     * cleared. Values are read from pref and written to ed, and only apply makes them visible.
     */
    public void ShiftImages(int number, SharedPreferences.Editor ed, SharedPreferences pref) {

        int i = number;
        for (; i < ImageCount - 1; i++) {
            String ImageName = pref.getString("Map_" + ObjectNumber + "_" + (i + 1) + "_name", "");
            String file = pref.getString("Map_" + ObjectNumber + "_" + (i + 1) + "_file", "");
            String path = pref.getString("Map_" + ObjectNumber + "_" + (i + 1) + "_path", "");
            float S = pref.getFloat("Map_" + ObjectNumber + "_" + (i + 1) + "_S", 1.f);
            int X = pref.getInt("Map_" + ObjectNumber + "_" + (i + 1) + "_X", 0);
            int Y = pref.getInt("Map_" + ObjectNumber + "_" + (i + 1) + "_Y", 0);
            ed.putString("Map_" + ObjectNumber + "_" + i + "_name", ImageName);
            ed.putString("Map_" + ObjectNumber + "_" + i + "_file", file);
            ed.putString("Map_" + ObjectNumber + "_" + i + "_path", path);
            ed.putFloat("Map_" + ObjectNumber + "_" + i + "_S", S);
            ed.putInt("Map_" + ObjectNumber + "_" + i + "_X", X);
            ed.putInt("Map_" + ObjectNumber + "_" + i + "_Y", Y);
        }

        // The last slot is now a duplicate of the previous one
        ed.remove("Map_" + ObjectNumber + "_" + i + "_name");
        ed.remove("Map_" + ObjectNumber + "_" + i + "_file");
        ed.remove("Map_" + ObjectNumber + "_" + i + "_path");
        ed.remove("Map_" + ObjectNumber + "_" + i + "_S");
        ed.remove("Map_" + ObjectNumber + "_" + i + "_X");
        ed.remove("Map_" + ObjectNumber + "_" + i + "_Y");
    }

    /**
     * Opens slot position by copying each slot from position upward one index higher. The caller
     * increments ImageCount first, then writes the new image into position. Reads come from pref
     * and writes go to ed, so every copy sees the layout from before the insert, whatever the loop
     * order.
     */
    public void InsertImage(int position, SharedPreferences.Editor ed, SharedPreferences pref) {

        for (int i = ImageCount; i > position; i--) {
            String ImageName = pref.getString("Map_" + ObjectNumber + "_" + (i - 1) + "_name", "");
            String file = pref.getString("Map_" + ObjectNumber + "_" + (i - 1) + "_file", "");
            String path = pref.getString("Map_" + ObjectNumber + "_" + (i - 1) + "_path", "");
            float S = pref.getFloat("Map_" + ObjectNumber + "_" + (i - 1) + "_S", 1.f);
            int X = pref.getInt("Map_" + ObjectNumber + "_" + (i - 1) + "_X", 0);
            int Y = pref.getInt("Map_" + ObjectNumber + "_" + (i - 1) + "_Y", 0);
            ed.putString("Map_" + ObjectNumber + "_" + i + "_name", ImageName);
            ed.putString("Map_" + ObjectNumber + "_" + i + "_file", file);
            ed.putString("Map_" + ObjectNumber + "_" + i + "_path", path);
            ed.putFloat("Map_" + ObjectNumber + "_" + i + "_S", S);
            ed.putInt("Map_" + ObjectNumber + "_" + i + "_X", X);
            ed.putInt("Map_" + ObjectNumber + "_" + i + "_Y", Y);
        }
    }

    /**
     * Shows slot number and resets scroll and zoom; missing keys read as empty strings.
     */
    public void LoadImage(int number) {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        String file = pref.getString("Map_" + ObjectNumber + "_" + (number) + "_file", "");
        String path = pref.getString("Map_" + ObjectNumber + "_" + (number) + "_path", "");

        try {

            image.setImageURI(Uri.parse("file://mnt" + path + "/" + file));

        } catch (Exception ex) {
            image.setImageResource(android.R.drawable.ic_menu_save);
            return;
        }

        // Each shown image starts unscrolled at scale 1, so a pan or zoom on one image is not
        // carried to the next.
        image.setScrollX(0);
        image.setScrollY(0);
        scale = 1.f;
        Matrix matrix = image.getImageMatrix();
        matrix.setScale(scale, scale);
        image.setImageMatrix(matrix);


        image.setScaleType(ImageView.ScaleType.MATRIX);
        image.invalidate();
        SaveMatrix();
    }

    /**
     * The left arrow shows only when a lower index exists, and the right one only when a higher
     * index exists. For example, ImageNumber 0 with ImageCount 1 hides both. Delete is disabled
     * with no slots.
     */
    public void checkButtons() {
        if (ImageNumber - 1 < 0) {
            LeftImage.setVisibility(View.GONE);
        } else {
            LeftImage.setVisibility(View.VISIBLE);
        }
        if (ImageNumber + 1 >= ImageCount) {
            RightImage.setVisibility(View.GONE);
        } else {
            RightImage.setVisibility(View.VISIBLE);
        }
        if (ImageCount == 0) {
            findViewById(R.id.RemoveBtn).setEnabled(false);
        } else {
            findViewById(R.id.RemoveBtn).setEnabled(true);
        }
    }


    public void SaveMatrix() {
    }

    /**
     * Clears the view values of the current slot and applies them at once; the remove dialog calls
     * it before shifting slots.
     */
    public void RemoveMatrix() {

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.remove("Map_" + ObjectNumber + "_" + (ImageNumber) + "_S");
        ed.remove("Map_" + ObjectNumber + "_" + (ImageNumber) + "_X");
        ed.remove("Map_" + ObjectNumber + "_" + (ImageNumber) + "_Y");
        ed.apply();
    }


    /**
     * Handles the file chooser's result (request code 1): the chosen file is inserted right after
     * the current slot, shown and fitted to the view. If showing it fails, the insertion is
     * undone.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        if (requestCode == 1 && resultCode == RESULT_OK) {

            String ImageName = data.getStringExtra("GetFileName");
            String path = data.getStringExtra("GetPath");

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            SaveMatrix();

            // With no slots, the new image takes slot 0; otherwise it goes after the current one,
            // for example ImageNumber 0 becomes 1 with the old slot 1 moved to 2.
            if (ImageCount > 0) ImageNumber++;
            ImageCount++;
            InsertImage(ImageNumber, ed, pref);

            try {


                image.setImageURI(Uri.parse("file://mnt" + path + "/" + ImageName));

                image.setScaleType(ImageView.ScaleType.MATRIX);


                Drawable drawing = image.getDrawable();
                // The cast needs the chooser's file to decode as a bitmap; any other drawable type
                // or a missing file throws into the catch, which undoes the slot.
                Bitmap ImageBitmap = ((BitmapDrawable) drawing).getBitmap();

                int ImageHeight = ImageBitmap.getHeight();
                int ImageWidth = ImageBitmap.getWidth();

                double d1 = Math.min(image.getMeasuredWidth(), image.getMeasuredHeight());
                double d2 = Math.min(ImageHeight, ImageWidth);
                scale = 1.f;

                // Fit the shorter side of the picture into the view
                double scl = d1 / d2;
                // For example, a 1080x1600 view and a 2000x3000 bitmap give scl = 1080/2000 =
                // 0.54. A value outside [0.2, 5.0] leaves scale at 1, and the centering below
                // uses the scale applied.
                if ((1.f * scl) >= 0.2 && (1.f * scl) <= 5.0) {
                    scale = (float) (1.f * scl);
                    Log.d("---", "Scale is:" + scale);

                }

                Matrix matrix = image.getImageMatrix();
                matrix.setScale(scale, scale);

                image.invalidate();
                // Centers the scaled bitmap. With the 1080x1600 view and 0.54 scale, the scaled
                // size is 1080x1620, so X = 540 - 540 = 0 and Y = 800 - 810 = -10, and scrollTo(0,
                // 10) follows.
                int X = image.getMeasuredWidth() / 2 - (int) (ImageWidth * scale) / 2;
                int Y = image.getMeasuredHeight() / 2 - (int) (ImageHeight * scale) / 2;
                image.scrollTo(-X, -Y);
                ScroollToX = -X;
                ScroollToY = -Y;

                // File-chooser images get the same fixed name that checkImagePresense uses as its
                // default, not a name from the server.
                ed.putString("Map_" + ObjectNumber + "_" + (ImageNumber) + "_name", "cocacolasprite");
                ed.putString("Map_" + ObjectNumber + "_" + (ImageNumber) + "_file", ImageName);
                ed.putString("Map_" + ObjectNumber + "_" + (ImageNumber) + "_path", path);
                ed.putInt("Map_" + ObjectNumber + "_ImageNumber", ImageNumber);
                ed.putInt("Map_" + ObjectNumber + "_ImageCount", ImageCount);

                SaveMatrix();


            } catch (Exception ex) {
                // Failure path: shows the placeholder with no scroll or zoom and clears the slot
                // that was to hold the new image.
                image.setImageResource(android.R.drawable.ic_menu_save);
                image.setScaleType(ImageView.ScaleType.MATRIX);
                image.scrollTo(0, 0);
                ScroollToX = 0;
                ScroollToY = 0;
                scale = 1;

                ed.remove("Map_" + ObjectNumber + "_" + (ImageNumber) + "_name");
                ed.remove("Map_" + ObjectNumber + "_" + (ImageNumber) + "_file");
                ed.remove("Map_" + ObjectNumber + "_" + (ImageNumber) + "_path");
                // The slots that InsertImage moved up go back down over the emptied one.
                ed.apply();
                // The apply above pushes InsertImage's moved slots into pref, so ShiftImages reads
                // them; a fresh editor gathers the shift back down.
                ed = pref.edit();
                ShiftImages(ImageNumber, ed, pref);
                //Delete empty image
                if (ImageCount > 0) ImageCount--;
                // For example, count 2 and ImageNumber 0 became 3 and 1 on insert; after the
                // failure the count is 2 and ImageNumber 0 again.
                if (ImageCount > 0) {
                    if (ImageNumber > 0) ImageNumber--;
                }
            }


            ed.apply();
            checkButtons();

        }
    }

    /**
     * The arrows move one slot, stopping at either end, and show it; the index and count are saved
     * on every click, so onCreate can restore them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.LeftButton:
                SaveMatrix();
                if (ImageNumber > 0) ImageNumber--;
                LoadImage(ImageNumber);
                break;
            case R.id.RightButton:
                SaveMatrix();
                if (ImageNumber < ImageCount - 1) ImageNumber++;
                LoadImage(ImageNumber);
                break;
        }
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt("Map_" + ObjectNumber + "_ImageNumber", ImageNumber);
        ed.putInt("Map_" + ObjectNumber + "_ImageCount", ImageCount);
        ed.apply();
        checkButtons();
    }

    /**
     * Меняем состояние соединения на экране
     *
     * @param NewState - новое состояние соединения
     * @param StateText - текст, который необходимо вывести в строку состояния
     */
    public void SetConnectionState(int NewState, String StateText) {
        try {
            CurrentState = NewState;
            // Only the three known states change the views; any other value is just stored in
            // CurrentState.
            switch (NewState) {
                case (MirageService.STATE_DISCONNECTED): {
                    Progress.setVisibility(View.GONE);
                    Image.setVisibility(View.VISIBLE);
                    Image.setImageResource(R.drawable.ic_connectionstate_disconnected);
                    ConnectionStateTxt.setText(StateText);
                    break;
                }
                case (MirageService.STATE_CONNECTING): {
                    Progress.setVisibility(View.VISIBLE);
                    Image.setVisibility(View.GONE);
                    ConnectionStateTxt.setText(StateText);
                    break;
                }
                case (MirageService.STATE_CONNECTED): {
                    Progress.setVisibility(View.GONE);
                    Image.setVisibility(View.VISIBLE);
                    Image.setImageResource(R.drawable.ic_connectionstate_connected);
                    ConnectionStateTxt.setText(StateText);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(CLASS_TAG, "Something is wrong SetConnectionState");
        }
    }


    @Override
    public void onStateChanged(int state, String state_txt) {
        // May be called by the service off the UI thread; the state and its text go to the handler
        // as arg1 and obj.
        Message m = handler.obtainMessage(HE_STATE, state, 0, state_txt);
        handler.sendMessage(m);
    }


    @Override
    public void onGbrStatusChanged(int lastOctets) {

    }

    @Override
    public void onEvent(MirageEvent event) {
        // Forwards the event to the handler, which runs the alarm and navigation logic on the UI
        // thread.
        Message m = handler.obtainMessage(HE_EVENT, 0, 0, event);
        handler.sendMessage(m);
    }

}
