/*
 * Static converters between parallel types. copyOf builds a new EventData by copying each field of
 * a RawEvent. toTlvResult maps each DataRecord constant to the TlvResult constant of the same
 * name. Both return null when given null.
 */
package unnamed;

final class EnumMapper {

    protected static EventData copyOf(RawEvent rawEvent) {
        if (rawEvent == null)
            return null;

        EventData eventData = new EventData();
        eventData.label = rawEvent.label;
        eventData.type = rawEvent.type;
        eventData.value = rawEvent.value;
        eventData.name = rawEvent.name;
        eventData.size = rawEvent.size;
        eventData.index = rawEvent.index;
        eventData.extra = rawEvent.extra;
        return eventData;
    }

    protected static TlvResult toTlvResult(DataRecord dataRecord) {
        if (dataRecord == null)
            return null;

        // Stays null for any DataRecord constant that has no case below, since the switch has no
        // default.
        TlvResult tlvResult = null;
        switch (dataRecord) {
            case SUCCESS:
                tlvResult = TlvResult.SUCCESS;
                break;
            case TAG_NOT_FOUND:
                tlvResult = TlvResult.TAG_NOT_FOUND;
                break;
            case LENGTH_INCORRECT:
                tlvResult = TlvResult.LENGTH_INCORRECT;
                break;
            case TLV_INCORRECT:
                tlvResult = TlvResult.TLV_INCORRECT;
                break;
            // As the last case, this one falls out of the switch without a break.
            case TAG_INCORRECT:
                tlvResult = TlvResult.TAG_INCORRECT;
        }
        return tlvResult;
    }

}
