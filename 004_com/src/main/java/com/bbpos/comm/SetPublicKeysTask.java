/*
 * Validates a table of keys and, if every entry passes, stores them in PosController's shared key
 * arrays, applies them and marks the controller ready. Table keys are sorted and cast to Integer
 * indexes. Each value is a String array of a 2-character type, a 14-character name and a hex
 * value, and only type "15" may carry further hex values. The whole table is checked before any
 * shared state changes, so one bad entry reports INPUT_INVALID and leaves the earlier keys in
 * place. With a swipe device attached the raw table is passed to it without these checks.
 */
package com.bbpos.comm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

final class SetPublicKeysTask
    implements Runnable
{

    private final Hashtable keyTable;
    private PosController controller;

    SetPublicKeysTask(PosController controller, Hashtable keyTable)
    {
        this.controller = controller;
        this.keyTable = keyTable;
    }

    @Override
    public final void run()
    {
        if(PosController.commLink == null)
        {
            PosController.deviceController.notifyErrorCode(CommandError.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if(!PosController.deviceController.isReady())
        {
            PosController.deviceController.notifyFinishedAll();
            return;
        }
        if(PosController.commLink.getType() == CommLinkType.AUDIO && !PosController.commLink.connected && DeviceController.emvSwipeDevice == null)
        {
            PosController.commLink.connect();
            if(!PosController.commLink.connected && DeviceController.emvSwipeDevice == null)
                return;
        }
        if(DeviceController.emvSwipeDevice != null)
        {
            DeviceController.emvSwipeDevice.notifyMap(keyTable);
            return;
        }
        // A null or empty table is rejected with INPUT_INVALID, like a bad entry.
        if(keyTable != null && keyTable.size() != 0)
        {
            List keyTypeList = new ArrayList();
            List keyNameList = new ArrayList();
            ArrayList keyValueList = new ArrayList();
            String extraData[] = null;
            Object keys[] = keyTable.keySet().toArray();
            // Sorting puts the indexes in ascending order, and the parallel arrays below are
            // filled in that same order, so each position describes one key. For example, keys 3
            // and 1 become keyIndexes [1, 3], with the entry for 1 first in keyTypes, keyNames and
            // keyValues.
            Arrays.sort(keys);
            int i = 0;
            do
            {
                if(i >= keys.length)
                    break;
                // Each entry: type, 14-character name, hex value, and for type "15" extra hex values
                String keyEntry[] = (String[])keyTable.get(keys[i]);
                if(keyEntry == null || keyEntry.length < 3)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                // Only type "15", compared ignoring case, may have more than three elements; every
                // other type needs exactly three.
                if(!"15".equalsIgnoreCase(keyEntry[0]) && keyEntry.length != 3)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                for(int j = 0; j < keyEntry.length; j++)
                {
                    String s = keyEntry[j];
                    if(s == null || s.length() == 0)
                    {
                        PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                        return;
                    }
                }

                if(keyEntry[0].length() != 2)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                if(keyEntry[1].length() != 14)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                // The name is checked only for length, while the value must be a hex string.
                if(!TlvUtil.isHexString(keyEntry[2]))
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                keyTypeList.add(keyEntry[0]);
                keyNameList.add(keyEntry[1]);
                keyValueList.add(keyEntry[2]);
                if(keyEntry[0].equalsIgnoreCase("15"))
                {
                    // Each type "15" entry replaces extraData, so when there are several such
                    // entries only the last one in sorted order is kept.
                    extraData = new String[keyEntry.length - 3];
                    for(int k = 0; k < extraData.length; k++)
                    {
                        if(!TlvUtil.isHexString(keyEntry[k + 3]))
                        {
                            PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                            return;
                        }
                        extraData[k] = keyEntry[k + 3];
                    }

                }
                i++;
            } while(true);
            // Without any type "15" entry, the current PosController.extraData is left as it was.
            if(extraData != null)
                PosController.extraData = extraData;
            PosController.clearKeys(0);
            PosController.clearValues(0);
            PosController.keyIndexes = new int[keyValueList.size()];
            // keys.length equals keyValueList.size() here, because every key either added one
            // entry or ended the run.
            for(int index = 0; index < keys.length; index++)
                PosController.keyIndexes[index] = ((Integer)keys[index]).intValue();

            PosController.keyTypes = new String[keyTypeList.size()];
            for(int index = 0; index < keyTypeList.size(); index++)
                PosController.keyTypes[index] = (String)keyTypeList.get(index);

            PosController.keyNames = new String[keyNameList.size()];
            for(int index = 0; index < keyNameList.size(); index++)
                PosController.keyNames[index] = (String)keyNameList.get(index);

            PosController.keyValues = new String[keyValueList.size()];
            for(int index = 0; index < keyValueList.size(); index++)
                PosController.keyValues[index] = (String)keyValueList.get(index);

            // The response table is replaced with an empty one before applyKeys runs, and ready is
            // set only after that.
            PosController.responseTable = new Hashtable();
            PosController.applyKeys();
            PosController.ready = true;
            return;
        } else
        {
            PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
            return;
        }
    }
}
