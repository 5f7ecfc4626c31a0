/*
 * Holds one event as EventPacket.FromData fills it in, field by field in wire order. Before
 * parsing, the strings are empty, the partition and sensor numbers are "-1" and the numbers are 0.
 */
package ru.talmelia.MirageInformer;

public class MirageEvent {
    public boolean Handled = false;

    public long Id           = 0;
    public String Time       = "";
    public long Object_ID    = 0;
    public long ObjectGroup  = 0;
    public long EventType    = 0;
    public long EventSubType = 0;
    public long ObjectNumber = 0;
    public String ObjectName = "";
    public String PartitionNumber = "-1";
    public String SensorNumber = "-1";
    public String SensorName = "";
    public String ObjectNumberStemax = "";
    public String Comment = "";

}
