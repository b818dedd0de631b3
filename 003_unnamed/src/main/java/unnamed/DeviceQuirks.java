/*
 * Derives audio-tuning settings from the device's manufacturer and model strings, which are read
 * once from Build and upper-cased. A static block fixes two flags when the class loads.
 * getVolumeCorrection and needsWorkaround recompute their answers on each call from the same
 * strings and from model-group flags inherited from BaseDeviceProfile. AudioSwipeReader uses the
 * results: the correction lowers its target volume, needsWorkaround feeds its fast mode and
 * needsLowGain turns on recorder priming.
 */
package unnamed;

import android.os.Build;

import java.util.Locale;

final class DeviceQuirks extends BaseDeviceProfile
{
	/**
	 * Locale.ENGLISH keeps the upper-casing independent of the user's locale; all comparisons use
	 * equalsIgnoreCase.
	 */
	private static final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ENGLISH);
	private static final String model = Build.MODEL.toUpperCase(Locale.ENGLISH);
	static boolean needsRecordDelay;
	/**
	 * When true, AudioSwipeReader.primeRecorder discards about one second of input before the
	 * command plays.
	 */
	static boolean needsLowGain;

	static
	{
		model.equalsIgnoreCase("ZTE N881E");
		// True for one whole manufacturer or for any model in this list.
		needsRecordDelay = manufacturer.equalsIgnoreCase("HTC")
				|| model.equalsIgnoreCase("ZTE-U V880")
				|| model.equalsIgnoreCase("GT-I9100G")
				|| model.equalsIgnoreCase("GT-I8268")
				|| model.equalsIgnoreCase("Lenovo A60")
				|| model.equalsIgnoreCase("Lenovo A288t")
				|| model.equalsIgnoreCase("ST25i")
				|| model.equalsIgnoreCase("HM NOTE 1TD");
		boolean NO_HTC_WHITE_NOISE_DEVICE = model.equalsIgnoreCase("HTC One")
				|| model.equalsIgnoreCase("HTC One S")
				|| model.equalsIgnoreCase("HTC One X")
				|| model.equalsIgnoreCase("HTC Wildfire")
				|| model.equalsIgnoreCase("HTC T328w")
				|| model.equalsIgnoreCase("HTC T528w")
				|| model.equalsIgnoreCase("HTC S720t")
				|| model.equalsIgnoreCase("HTC Z560e")
				|| model.equalsIgnoreCase("HTC 603e")
				|| model.equalsIgnoreCase("HTC 802t")
				|| model.equalsIgnoreCase("HTC X920e")
				|| model.equalsIgnoreCase("HTC6435LVW")
				|| model.equalsIgnoreCase("GT-I9082i")
				|| model.equalsIgnoreCase("GT-I9128");
		needsLowGain = model.equalsIgnoreCase("HTC Wildfire")
				|| model.equalsIgnoreCase("TOOKY T85")
				|| model.equalsIgnoreCase("TOOKY T1982")
				|| model.equalsIgnoreCase("HYUNDAI H6")
				|| model.equalsIgnoreCase("Lenovo A360")
				|| model.equalsIgnoreCase("Lenovo A680")
				|| model.equalsIgnoreCase("Lenovo A690")
				|| model.equalsIgnoreCase("Lenovo S880")
				|| model.equalsIgnoreCase("HUAWEI C8800")
				|| model.equalsIgnoreCase("HUAWEI C8812")
				|| model.equalsIgnoreCase("P-02D")
				|| model.equalsIgnoreCase("P-07C")
				|| model.equalsIgnoreCase("ACER-A500");
	}

	/**
	 * Returns zero or a negative step count that AudioSwipeReader adds to the maximum music
	 * volume. Checks run top to bottom and the first match returns, so a model that appears in two
	 * lists gets the earlier value. Apart from the first manufacturer group, a device with no
	 * match gets 0.
	 */
	static int getVolumeCorrection()
	{
		if((manufacturer.equalsIgnoreCase("motorola"))
				|| (manufacturer.equalsIgnoreCase("moto"))
				|| (manufacturer.equalsIgnoreCase("mot")))
		{
			if((model.equalsIgnoreCase("MT620"))
					|| (model.equalsIgnoreCase("MT680"))
					|| (model.equalsIgnoreCase("Nexus 6")))
			{
				return 0;
			}
			if ((model.equalsIgnoreCase("milestone"))
					|| (model.equalsIgnoreCase("XT702")))
			{
				return -4;
			}
			if ((model.equalsIgnoreCase("MB525"))
					|| (model.equalsIgnoreCase("DROIDX")))
			{
				return -2;
			}
			if ((model.equalsIgnoreCase("MT870"))
					|| (model.equalsIgnoreCase("XT702")))
			{
				return -2;
			}
			// Any other model of this manufacturer gets -3, e.g. a maximum of 15 becomes a target
			// of 12.
			return -3;
		}
		if(manufacturer.equalsIgnoreCase("samsung"))
		{
			// Checked in order of growing cut: the -1 groups and models first, then the -2 ones,
			// then the -3 ones.
			if (samsungSlightlyLoudModel)
			{
				return -1;
			}
			if (samsungSlightlyLoudPhone)
			{
				return -1;
			}
			if (samsungSlightlyLoudVariant)
			{
				return -1;
			}
			if (samsungSlightlyLoudSeries)
			{
				return -1;
			}
			if ((model.equalsIgnoreCase("GT-S7568"))
					|| (model.equalsIgnoreCase("SCH-R930"))
					|| (model.equalsIgnoreCase("GT-I9082i")))
				return -1;
			if (samsungLoudModel)
			{
				return -2;
			}
			if ((model.equalsIgnoreCase("GT-I9103"))
					|| (model.equalsIgnoreCase("SGH-T759"))
					|| (model.equalsIgnoreCase("GT-I9128")))
			{
				return -2;
			}
			if (model.equalsIgnoreCase("GT-S5570I"))
			{
				return -3;
			}
			if (samsungVeryLoudModel)
			{
				return -3;
			}
			if (model.equalsIgnoreCase("Galaxy Nexus"))
			{
				return -3;
			}
		}
		else if(manufacturer.equalsIgnoreCase("HTC"))
		{
			if (model.equalsIgnoreCase("HTC One"))
			{
				return -2;
			}
			if ((model.equalsIgnoreCase("HTC 603e"))
					|| (model.equalsIgnoreCase("HTC 603e"))
					|| (model.equalsIgnoreCase("HTC M8t")))
			{
				return -3;
			}
		}
		else if(manufacturer.equalsIgnoreCase("Sony"))
		{
			if (model.equalsIgnoreCase("S36H"))
			{
				return -1;
			}
		}
		else if (manufacturer.equalsIgnoreCase("Lenovo"))
		{
			if ((model.equalsIgnoreCase("Lenovo A288t"))
					|| (model.equalsIgnoreCase("Lenovo K900")))
			{
				return -3;
			}
			if (model.equalsIgnoreCase("Lenovo Idea TabA1020-T"))
			{
				return -3;
			}
		}
		else
		{
			// Under any remaining manufacturer, these models get -2 before the per-manufacturer
			// checks below.
			if((model.equalsIgnoreCase("T9200"))
					|| (model.equalsIgnoreCase("U9200"))
					|| (model.equalsIgnoreCase("U9500")))
			{
				return -2;
			}
			// Each manufacturer here has its own model list; an unlisted model falls through to 0.
			if(manufacturer.equalsIgnoreCase("MEIZU"))
			{
				if (model.equalsIgnoreCase("M355"))
				{
					return -8;
				}
			}
			else if (manufacturer.equalsIgnoreCase("XIAOMI"))
			{
				if (model.equalsIgnoreCase("HM NOTE 1TD"))
				{
					return -6;
				}
			}
			else if (manufacturer.equalsIgnoreCase("COOLPAD"))
			{
				if ((model.equalsIgnoreCase("7260A"))
						|| (model.equalsIgnoreCase("Coolpad 8297"))
						|| (model.equalsIgnoreCase("Coolpad 9080W")))
				{
					return -6;
				}
			}
			else if (manufacturer.equalsIgnoreCase("HUAWEI"))
			{
				if (model.equalsIgnoreCase("HUAWEI T8950"))
				{
					return -6;
				}
			}
			else if ((manufacturer.equalsIgnoreCase("ZTE"))
					|| (manufacturer.equalsIgnoreCase("BRCM")))
			{
				if (model.equalsIgnoreCase("ZTE V768"))
				{
					return -1;
				}
				if (model.equalsIgnoreCase("X501_USA_Cricket"))
				{
					return -4;
				}
			}
		}
		return 0;
	}

	/**
	 * True for the listed models or either inherited group. AudioSwipeReader consults this only
	 * when its caller does not support fast mode, and uses the result as its fast-mode setting.
	 */
	static boolean needsWorkaround()
	{
		return (model.equalsIgnoreCase("MB860"))
				|| (model.equalsIgnoreCase("MB855"))
				|| (model.equalsIgnoreCase("MT870"))
				|| (model.equalsIgnoreCase("DROID2"))
				|| (model.equalsIgnoreCase("ME722"))
				|| (model.equalsIgnoreCase("DROIDX"))
				|| (model.equalsIgnoreCase("DROID X2"))
				|| (model.equalsIgnoreCase("XT882"))
				|| (model.equalsIgnoreCase("U9200"))
				|| (model.equalsIgnoreCase("ST25i"))
				|| (model.equalsIgnoreCase("LT22i"))
				|| (model.equalsIgnoreCase("LG-LS970"))
				|| (samsungVeryLoudModel)
				|| (samsungSlightlyLoudModel);
	}
}
