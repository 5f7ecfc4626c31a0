/*
 * Builds and parses the client's binary packets. Every packet starts with a 4-byte little-endian
 * header: a 2-byte total length that includes the header, a query code byte and an is-answer flag.
 * Strings travel as a 2-byte length, windows-1251 bytes and a zero terminator that the length
 * counts. The static Make methods size a buffer through MakePacket, which writes the header, and
 * then fill in the body. ParseAnswer picks a subclass by query code, and that subclass's FromData
 * reads the header through the base FromData before reading its own fields in order.
 */
package ru.talmelia.MirageInformer;

import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * An instance is either built for sending, with pData left after the last byte written, or parsed,
 * with pData left just past the header for subclass fields.
 */
public class MiragePacket {
    /**
     * Total size in bytes including the 4-byte header, written by MakePacket or read by FromData.
     */
    public short  Length = 0;
    public byte   QueryCode = QUERY_UNKNOWN;                                                                                                  //Пакет без запроса считается ошибкой
    public byte   IsAnswer  = 0;
    /**
     * Defaults to 1. The answer subclasses overwrite it, and in each shown check 0 means success.
     */
    public byte   Result    = 1;

    /**
     * Data is the whole wire buffer. pData is a little-endian view of it, and its position marks
     * the next byte to write or read.
     */
    public byte[] Data;
    public ByteBuffer pData;

    public static final byte QUERY_UNKNOWN = 1;

    public static final byte QUERY_CONNECT = 0;
    public static final byte QUERY_GETOBJECT = 2;
    public static final byte PUT_EVENT = 3;
    public static final byte QUERY_BYE = 4;
    public static final byte QUERY_GETSENSORS = 5;
    public static final byte PUT_LOCATION = 6;
    public static final byte QUERY_TEST = 7;
    public static final byte QUERY_OBJECTIMAGE = 8;
    public static final byte QUERY_OBJECTIMAGEC = 9;
    public static final byte QUERY_GETALARMS = 10;

    public static final byte SEND_EVENT = 11;
    //SEND_EVENT -> Server


    public String ResultString = "";

    //--------------------Методы со стандартной работой с данными

    public String GetStringFromPDATA()
    {
        // Reads a 2-byte length, then that many windows-1251 bytes, and drops one trailing zero
        // character. Example: length 4 with bytes 'a' 'b' 'c' 0 gives "abc". A negative length, or
        // one beyond the remaining bytes, throws BufferUnderflowException. A zero length makes
        // charAt fail, which gives "".
        String data = "Ошибка интерпретации строки";
        short strLength = pData.getShort();
        if (strLength < 0 || strLength > pData.remaining())
            throw new BufferUnderflowException();
        byte[] btemp = new byte[strLength];
        this.pData.get(btemp);
        try {
            data = new String(btemp,"windows-1251");
        }
        catch (Exception ex) {
        }
        try {

            if (data.charAt(data.length()-1) == 0)
                data = data.substring(0,data.length()-1);
        }

        catch (Exception ex) {
            data = "";
        }
        return data;
    }



    /**
     * Reads the result byte. A non-zero result is followed by an error string, which goes to
     * ResultString. Only ConnectAnswerPacket uses this; the other answer types read the byte
     * themselves and return early, leaving ResultString empty.
     */
    void GetResult()
    {
        Result = pData.get();
        if (Result != 0)
        {
            ResultString = GetStringFromPDATA();
        }
    }


    /**
     * Allocates exactly 4 + DataLength bytes, writes the header and leaves pData at offset 4.
     * Callers must then put exactly DataLength body bytes: more overflows the buffer, and fewer
     * leaves zeros at the end.
     */
    public static MiragePacket MakePacket (short DataLength, byte QueryCode, byte IsAnswer) {
        MiragePacket packet = new MiragePacket();

        packet.Length = (short)0;
        packet.QueryCode = QueryCode;
        packet.IsAnswer = IsAnswer;
        packet.Length = (short)(4 + DataLength);
        packet.Data = new byte[packet.Length];
        packet.pData = ByteBuffer.wrap(packet.Data);
        packet.pData.order(ByteOrder.LITTLE_ENDIAN);

        packet.pData.putShort(packet.Length);
        packet.pData.put(QueryCode);
        packet.pData.put(IsAnswer);
        return packet;
    }




    /**
     * Parses the login answer: the group list on success, then trailing fields that are read only
     * while bytes remain before Length.
     */
    public static class ConnectAnswerPacket extends MiragePacket {

        public long Groups[];
        public byte[] ServerVersion;
        public byte MobState;
        public  int  ObjId;
        public byte PowerState;

        @Override
        public void FromData(byte[] src)  {
            Log.d("---", "Connect answer");
            super.FromData(src);
            GetResult();
            if (Result == 0) {
                short size = pData.getShort();
                // size counts 8-byte longs, so it may not exceed the remaining bytes divided by 8.
                // For example, with 20 bytes left at most 2 groups are accepted.
                if (size < 0 || size > pData.remaining() / 8)
                    throw new BufferUnderflowException();
                Groups = new long[size];
                for (int i = 0; i < size; i++)
                    Groups[i] = pData.getLong();
            }
            // The defaults are set after the group list, so they hold on both success and failure
            // whenever the trailing fields are absent.
            ServerVersion = new byte[] {0, 0, 0, 0};
            ObjId = -1;

            // position() counts from the start of the buffer, header included, so it equals Length
            // once every byte of the packet has been read. Example: a success answer with one
            // group ends at 4+1+2+8 = 15, so with Length 15 MobState and PowerState stay 0 and
            // ObjId stays -1.
            if (pData.position()!= Length)
            {
                MobState = pData.get();    //1 байт

                ObjId =    pData.getInt();    //4 байта

                ServerVersion[0] = pData.get();
                ServerVersion[1] = pData.get();
                ServerVersion[2] = pData.get();
                // Three version bytes are read; the fourth is set to 0.
                ServerVersion[3] = 0;

            }

            if (pData.position()!= Length)
            {
                PowerState = pData.get();
            }
            else  PowerState = 0;
        }
    }

    /**
     * The event body is read in fixed order: an 8-byte id, the time string, five longs, and then
     * six strings.
     */
    public static class EventPacket extends MiragePacket {

        public MirageEvent Event;
        public EventPacket() {
            Event = new MirageEvent();
        };

        @Override
        public void FromData(byte[] src) {
            super.FromData(src);
            Event.Id = pData.getLong();
            Event.Time = GetStringFromPDATA();
            Event.Object_ID = pData.getLong();
            Event.ObjectGroup = pData.getLong();
            Event.EventType = pData.getLong();
            Event.EventSubType = pData.getLong();
            Event.ObjectNumber = pData.getLong();
            Event.ObjectName = GetStringFromPDATA();
            Event.PartitionNumber = GetStringFromPDATA();
            Event.SensorNumber =  GetStringFromPDATA();
            Event.SensorName = GetStringFromPDATA();
            Event.ObjectNumberStemax = GetStringFromPDATA();
            Event.Comment = GetStringFromPDATA();
        };

    }


    /**
     * When Result is zero, reads five strings and then latitude and longitude as text.
     */
    public static class GetObjectAnswerPacket extends MiragePacket {
        public String ObjectName = "";
        public String ObjectDescription = "";
        public String ObjectNumber = "";
        public String ObjectPhone = "";
        public String ObjectAddress = "";
        public float Lat = 0.0f;
        public float Lon = 0.0f;


        @Override
        public void FromData(byte[] src) {
            super.FromData(src);
            Result = pData.get();
            if (Result != 0) return;
            ObjectName = GetStringFromPDATA();
            ObjectDescription = GetStringFromPDATA();
            ObjectNumber = GetStringFromPDATA();
            ObjectPhone = GetStringFromPDATA();
            ObjectAddress = GetStringFromPDATA();
            // A decimal comma becomes a dot before parsing, so "55,75" gives 55.75. Text that
            // still fails to parse leaves Lat, or Lon below, at 0.0f.
            String slat = GetStringFromPDATA().replace(',','.');
            try {
                Lat = Float.parseFloat(slat);
            }
            catch(Exception ex) {

            };
            String slon = GetStringFromPDATA().replace(',','.');
            try {
                Lon = Float.parseFloat(slon);
            }
            catch(Exception ex) {};

        }
    }

    /**
     * The four lists are parallel: index i of each belongs to the same sensor. Each record is an
     * 8-byte id, an 8-byte number, a name string and an 8-byte state, repeated count times.
     */
    public static class GetSensorsAnswerPacket extends MiragePacket {
        public ArrayList<Long> Sensor_ID = new ArrayList<Long>();
        public ArrayList<Long> SensorNumber = new ArrayList<Long>();
        public ArrayList<String> SensorName = new ArrayList<String>();
        public ArrayList<Long> SensorState = new ArrayList<Long>();


        @Override
        public void FromData(byte[] src) {
            super.FromData(src);
            Result = pData.get();
            if (Result != 0) return;
            long count = pData.getLong();
            for (int i = 0; i < count; i++) {
                Sensor_ID.add(pData.getLong());
                SensorNumber.add(pData.getLong());
                SensorName.add(GetStringFromPDATA());
                SensorState.add(pData.getLong());
            }
        }

    }

    /**
     * Reads a count and then that many image names. Any parse error is only logged, so the list
     * keeps the names read so far and ImageNumber can exceed its size.
     */
    public static class GetObjectImageCountAnswerPacket extends MiragePacket {

        public long ImageNumber = 0;
        public ArrayList<String> ImageNames = new ArrayList<String>(0);

        @Override
        public void FromData(byte[] src) {
            try {
                super.FromData(src);
                Result = pData.get();
                if (Result != 0) return;
                ImageNumber = pData.getLong();
                for (int i = 0; i < ImageNumber; i++) {
                    String str = GetStringFromPDATA();
                    ImageNames.add(str);
                }
            }
            catch(Exception ex) {
                Log.d("---", "" + ex.getMessage());
            }
        }
    }


    /**
     * Carries one part of an image: the total image length, this part's offset, its length, and
     * then its bytes.
     */
    public static class GetObjectImageAnswerPacket extends MiragePacket {

        public long ImageLength;
        public long PartOffs;
        public long PartLength;
        public byte[] ImageData;


        @Override
        public void FromData(byte[] src) {
            try {
                super.FromData(src);
                Result = pData.get();
                if (Result != 0) return;
                ImageLength = pData.getLong();
                PartOffs = pData.getLong();
                PartLength = pData.getLong();

                // The part starts at byte 29: 4 header bytes, 1 result byte and three 8-byte
                // longs. A PartLength beyond the bytes after that throws, which the catch below
                // only logs, leaving ImageData null.
                if (PartLength < 0 || PartLength > src.length - 29)
                    throw new IndexOutOfBoundsException("Image part length " + PartLength);
                ImageData = new byte[(int)PartLength];
                System.arraycopy(src, 29, ImageData, 0, (int)PartLength);
                Log.d("---", "Image " +
                        PartLength + "/" + ImageLength
                );
            }
            catch(Exception ex) {
                Log.d("---", "" + ex.getMessage());
            }
        }
    }





    /**
     * The body is 9 + n + 3 bytes for an n-character comment. The 8-byte id and 1-byte subtype
     * make 9, and the 2-byte length plus the terminator make 3. So "ok" gives a 14-byte body and
     * an 18-byte packet. Any exception while filling the body is swallowed, and the packet is
     * returned as written so far.
     */
    public static MiragePacket MakeSendEventRequest (long EventId, byte EventSubtype, String EventComment) {
        MiragePacket packet = MakePacket((short)(9+EventComment.length()+3), SEND_EVENT, (byte)0);
        try {
            packet.pData.putLong(EventId); //8
            packet.pData.put(EventSubtype); //1
            packet.pData.putShort((short)(EventComment.length()+1));
            packet.pData.put(EventComment.getBytes("windows-1251"));
            packet.pData.put((byte)0);
        } catch (Exception ex) { }
        return packet;
    }

    /**
     * Encodes timestamp (ms since the epoch) as local time in 8 bytes: second, minute, hour, day,
     * month 1-12, a 2-byte year and a zero byte. The year uses ByteBuffer's default big-endian
     * order, so 2024 becomes 0x07 0xE8.
     */
    static  byte[] convertTimeToByteArray (long timestamp) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        byte[] data = new byte[8];

        ByteBuffer charBuffer = ByteBuffer.wrap(data);
        charBuffer.put((byte)cal.get(Calendar.SECOND)); //1*
        charBuffer.put((byte)cal.get(Calendar.MINUTE)); //1*
        charBuffer.put((byte)cal.get(Calendar.HOUR_OF_DAY)); //1*
        charBuffer.put((byte)cal.get(Calendar.DAY_OF_MONTH)); //1*
        // Calendar months run 0 to 11, hence the +1.
        charBuffer.put((byte)(1 + cal.get(Calendar.MONTH)));
        charBuffer.putShort((short) cal.get(Calendar.YEAR)); //1*2
        charBuffer.put((byte)0);// 1


        // Also prints the date and time to standard output; this does not change the returned
        // bytes.
        System.out.print("Дата: ");
        System.out.print(1  + cal.get(Calendar.MONTH));
        System.out.print(" " + cal.get(Calendar.DAY_OF_MONTH) + " ");
        System.out.println(cal.get(Calendar.YEAR));

        System.out.print("Время: ");
        System.out.print(cal.get(Calendar.HOUR_OF_DAY) + ":");
        System.out.print(cal.get(Calendar.MINUTE) + ":");
        System.out.println(cal.get(Calendar.SECOND));

        return data;
    }


    /**
     * Same layout as the three-argument form, with 8 bytes of local time from
     * convertTimeToByteArray appended, so the body is 20 + n bytes.
     */
    public static MiragePacket MakeSendEventRequest (long EventId, byte EventSubtype, String EventComment, long timestamp) {
        MiragePacket packet = MakePacket((short)(9+EventComment.length()+3+8), SEND_EVENT, (byte)0);
        try {
            packet.pData.putLong(EventId); //8
            packet.pData.put(EventSubtype); //1
            packet.pData.putShort((short)(EventComment.length()+1));
            packet.pData.put(EventComment.getBytes("windows-1251"));
            packet.pData.put((byte)0);
            packet.pData.put(convertTimeToByteArray(timestamp));
        } catch (Exception ex) { }
        return packet;
    }

    /**
     * Returns null while fewer bytes than the header's stated length, read by
     * BitConverter.GetShort at offset 0, are buffered, so the caller keeps reading. Otherwise it
     * picks a subclass by the query code at index 2 and parses from the start of Data. Test, bye,
     * location, alarm and event-sending codes, and any unlisted code, become plain MiragePackets
     * with only the header read.
     */
    public static MiragePacket ParseAnswer(byte[] Data,  int Length)
    {
        if (Data.length < 4) return null; //Пакет гарантировано не считан!!
        if (Length >= BitConverter.GetShort(Data,0))
        {
            MiragePacket packet = null;

            switch (Data[2])
            {
                case PUT_EVENT:
                    packet = new EventPacket();
                    break;
                case QUERY_CONNECT:
                    packet = new ConnectAnswerPacket();
                    break;
                case QUERY_GETOBJECT:
                    packet = new GetObjectAnswerPacket();
                    break;
                case QUERY_GETSENSORS:
                    packet = new GetSensorsAnswerPacket();
                    break;
                case QUERY_OBJECTIMAGE:
                    packet = new GetObjectImageAnswerPacket();
                    break;
                case QUERY_OBJECTIMAGEC:
                    packet = new GetObjectImageCountAnswerPacket();
                    break;
                default:
                    packet = new MiragePacket();
                    break;
            }
            packet.FromData(Data);
            return packet;
        }
        return null; //Пакет не считан полностью
    }

    /**
     * Keeps src itself as Data, without copying, and reads the 4-byte header little-endian,
     * leaving pData at offset 4. Each subclass calls this first and then reads its body from
     * there.
     */
    public void FromData(byte[] src)
    {
        Data = src;
        pData = ByteBuffer.wrap(Data);
        pData.order(ByteOrder.LITTLE_ENDIAN);
        Length = pData.getShort();
        QueryCode = pData.get();
        IsAnswer = pData.get();

    }

    /**
     * Acknowledges a received event: a PUT_EVENT packet flagged as an answer, with the 8-byte
     * event id as its body, 12 bytes in all.
     */
    public static MiragePacket MakeEventReceivedAnswer (long EventId) {
        MiragePacket packet = MakePacket((short)8, PUT_EVENT, (byte)(1));
        packet.pData.putLong(EventId);
        return packet;
    }

    /**
     * The body is four strings and then 9 fixed bytes. Each string takes its length plus 3, so
     * there are 12 bytes beyond the characters, then an 8-byte timestamp and 1 type byte. Example:
     * "55.7", "37.6", "150" and "5" give 12+12+8+1 = 33 body bytes.
     */
    public static MiragePacket MakePutLocationRequest (String GPSLatitude, String GPSLongitude, String Altitude, String Accuracy, long TimeStamp, byte MobileType) {
        MiragePacket packet = MakePacket((short)(12+GPSLatitude.length()+GPSLongitude.length()+Altitude.length()+Accuracy.length()+8+1), PUT_LOCATION, (byte)0);
        try {
            packet.pData.putShort((short)(GPSLatitude.length()+1));
            packet.pData.put(GPSLatitude.getBytes("windows-1251"));
            packet.pData.put((byte)(0));
            packet.pData.putShort((short)(GPSLongitude.length()+1));
            packet.pData.put(GPSLongitude.getBytes("windows-1251"));
            packet.pData.put((byte)(0));
            packet.pData.putShort((short)(Altitude.length()+1));
            packet.pData.put(Altitude.getBytes("windows-1251"));
            packet.pData.put((byte)(0));
            packet.pData.putShort((short)(Accuracy.length()+1));
            packet.pData.put(Accuracy.getBytes("windows-1251"));
            packet.pData.put((byte)(0));

            packet.pData.putLong(TimeStamp);
            packet.pData.put(MobileType);


        } catch (Exception ex) { }
        return packet;
    }


    /**
     * A header-only packet of 4 bytes with no body.
     */
    public static MiragePacket MakeByeRequest () {
        MiragePacket packet = MakePacket((short)0, QUERY_BYE, (byte)0);

        return packet;
    }

    /**
     * A header-only packet of 4 bytes. Start sends it when the line is idle, and its answer is
     * routed to onTest.
     */
    public static MiragePacket MakeTestRequest () {
        MiragePacket packet = MakePacket((short)0, QUERY_TEST, (byte)0);

        return packet;
    }

    /**
     * The body is the 8-byte object id, and the answer parses as GetObjectAnswerPacket.
     */
    public static MiragePacket MakeGetObjectRequest (long ID) {
        MiragePacket packet = MakePacket((short)8, QUERY_GETOBJECT, (byte)0);
        packet.pData.putLong(ID);

        return packet;
    }

    /**
     * The body is three strings, each taking its length plus 3 bytes, hence the 9. Example: "op",
     * "1234" and "1.0" give 2+4+3+9 = 18 body bytes and a 22-byte packet.
     */
    public static MiragePacket MakeConnectRequest (String Login, String Password, String Version) {
        MiragePacket packet = MakePacket((short)(Login.length()+Password.length()+Version.length()+9), QUERY_CONNECT, (byte)0);
        try {
            packet.pData.putShort((short) (Login.length() + 1));
            packet.pData.put(Login.getBytes("windows-1251"));
            packet.pData.put((byte) 0);
            packet.pData.putShort((short) (Password.length() + 1));
            packet.pData.put(Password.getBytes("windows-1251"));
            packet.pData.put((byte) 0);

            packet.pData.putShort((short) (Version.length() + 1));
            packet.pData.put(Version.getBytes("windows-1251"));
            packet.pData.put((byte) 0);
        } catch (Exception ex) { }
        return packet;
    }

    /**
     * A one-byte body holding Count. The answer has no subclass and parses as a plain
     * MiragePacket.
     */
    public static MiragePacket MakeGetAlarmsRequest (byte Count) {
        MiragePacket packet = MakePacket((short)(1), QUERY_GETALARMS, (byte)0);
        try {
            packet.pData.put(Count);
        }
        catch (Exception ex) { }
        return packet;
    }

    /**
     * The body is the 8-byte object id, and the answer parses as GetSensorsAnswerPacket.
     */
    public static MiragePacket MakeGetSensorsRequest (long ID) {
        MiragePacket packet = MakePacket((short)(8), QUERY_GETSENSORS, (byte)0);
        packet.pData.putLong(ID);
        return packet;
    }

    /**
     * The body is the 8-byte object id, and the answer parses as GetObjectImageCountAnswerPacket.
     */
    public static MiragePacket MakeGetObjectImageCountRequest (long ID) {
        MiragePacket packet = MakePacket((short)(8), QUERY_OBJECTIMAGEC, (byte)0);
        packet.pData.putLong(ID);
        return packet;
    }

    /**
     * The image index is written before the object id, 16 body bytes in all. The answer carries
     * one part as a GetObjectImageAnswerPacket.
     */
    public static MiragePacket MakeGetObjectImageRequest (long ID, long ImageIndex) {
        MiragePacket packet = MakePacket((short)(16), QUERY_OBJECTIMAGE, (byte)0);
        packet.pData.putLong(ImageIndex);
        packet.pData.putLong(ID);
        return packet;
    }




}
