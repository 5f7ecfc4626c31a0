/*
 * Reuses SoundSettingsFrm with its AlarmFrm flag set on construction.
 */
package ru.talmelia.MirageInformer;

public class AlarmSettungsFrm extends SoundSettingsFrm {
	
	public AlarmSettungsFrm()
	{
		this.AlarmFrm = true;

	}

}
