package com.bbpos.emvswipe;

import android.content.Context;

import com.ralnenor.stubs.RamblerDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Walker audio-jack EMV reader (a device, not rebuilt). Under Robolectric it plugs
 * into the headset jack and takes the frames the controller sends, answering each with the frames
 * that the controller reads: its KSNs; a card check answered when the test swipes or inserts a
 * card (track data of the swiped card, or "card inserted"); for an inserted card the EMV flow
 * (card number, application list, online request with the transaction's TLV, then batch data and
 * the result, or reversal data and a decline). The card's own decision follows the issuer's
 * authorisation response code (tag 8A) unless the test makes the card decline.
 */
public final class WalkerDevice implements EmvSwipeController.DeviceLink {
    private final byte[] ksn;
    private boolean checkingCard;
    private boolean holding;
    private Byte nextStatus;

    // The inserted card
    private String pan;
    private String[] applications = new String[0];
    private boolean cardDeclines;
    private String amount = "000000000000";
    private String currency = "0840";

    /** A reader whose KSNs (pin, track, EMV) are this 10-byte KSN with its last byte 1, 2, 3. */
    public WalkerDevice(byte[] ksn) {
        this.ksn = ksn.clone();
    }

    /** Plugs the reader into the jack: the headset is on, its plug broadcast is sticky. */
    public void plugIn(Context context) {
        RamblerDevice.headset(context, 1);
        EmvSwipeController.link = this;
    }

    public void unplug(Context context) {
        EmvSwipeController.link = null;
        RamblerDevice.headset(context, 0);
    }

    /** The next command is not answered: it stays in flight. */
    public void hold() {
        holding = true;
    }

    /** The next command is answered with this status byte instead of its reply. */
    public void answerWithStatus(int status) {
        nextStatus = (byte) status;
    }

    /** A card swiped: its track data answer the card check. */
    public void swipe(String cardNumber, String name, String expiryYymm, String serviceCode) {
        String masked = cardNumber.substring(0, 6) + cardNumber.substring(6, cardNumber.length() - 4).replaceAll(".", "X")
                + cardNumber.substring(cardNumber.length() - 4);
        String track1 = "%B" + cardNumber + "^" + name + "^" + expiryYymm + serviceCode + "?";
        String track2 = ";" + cardNumber + "=" + expiryYymm + serviceCode + "?";
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(SwipeStatus.MCR.ordinal());
        field(data, 1, hex(trackKsn()));
        field(data, 2, masked);
        field(data, 3, expiryYymm);
        field(data, 4, name);
        field(data, 5, serviceCode);
        // The reader's track encryption is out of reach here; the tracks go out as hex.
        field(data, 6, hex(track1.getBytes(StandardCharsets.US_ASCII)));
        field(data, 7, hex(track2.getBytes(StandardCharsets.US_ASCII)));
        answerCardCheck(data.toByteArray());
    }

    /** A chip card inserted, holding these EMV applications. */
    public void insert(String cardNumber, String... applications) {
        this.pan = cardNumber;
        this.applications = applications;
        answerCardCheck(new byte[]{(byte) SwipeStatus.ICC.ordinal()});
    }

    /** The card declines after the issuer approved: it sends reversal data, then the decline. */
    public void cardDeclines() {
        cardDeclines = true;
    }

    /** The card is pulled out during the transaction. */
    public void removeCard() {
        pan = null;
        reply(EmvSwipeController.TRANSACTION_RESULT, new byte[]{20});
    }

    private void answerCardCheck(byte[] data) {
        if (checkingCard) {
            checkingCard = false;
            reply((byte) (EmvSwipeController.CMD_CHECK_CARD + 1), data);
        }
    }

    @Override
    public void send(DeviceCommand command) {
        if (holding) {
            holding = false;
            return;
        }
        if (nextStatus != null) {
            reply(EmvSwipeController.STATUS, new byte[]{nextStatus});
            nextStatus = null;
            return;
        }
        byte[] data = command.getData();
        checkingCard = false;
        switch (command.getCommand()) {
            case EmvSwipeController.CMD_KSN: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int k = 1; k <= 3; k++) {
                    byte[] key = ksn.clone();
                    key[9] = (byte) k;
                    out.write(key, 0, 10);
                }
                out.write(new byte[12], 0, 12);
                reply((byte) (EmvSwipeController.CMD_KSN + 1), out.toByteArray());
                break;
            }
            case EmvSwipeController.CMD_CHECK_CARD:
                checkingCard = true;
                break;
            case EmvSwipeController.CMD_AUTO_CONFIG:
                // The settings this reader works with on the phone: its volume and line level.
                reply((byte) (EmvSwipeController.CMD_AUTO_CONFIG + 1), "volume=13;level=12000".getBytes(StandardCharsets.US_ASCII));
                break;
            case EmvSwipeController.CMD_EMV_CARD_NUMBER:
                if (pan != null) {
                    reply((byte) (EmvSwipeController.CMD_EMV_CARD_NUMBER + 1), pan.getBytes(StandardCharsets.US_ASCII));
                }
                break;
            case EmvSwipeController.CMD_SET_AMOUNT:
                amount = EmvSwipeController.bytesToHex(data, 0, 6);
                currency = EmvSwipeController.bytesToHex(data, 12, 14);
                break;
            case EmvSwipeController.CMD_START_EMV:
                reply((byte) (EmvSwipeController.CMD_START_EMV + 1), new byte[]{(byte) (pan == null ? 1 : 0)});
                if (pan == null) break;
                reply(EmvSwipeController.REQ_DISPLAY_TEXT, new byte[]{(byte) DisplayMessage.PLEASE_WAIT.ordinal()});
                if (applications.length > 1) {
                    ByteArrayOutputStream names = new ByteArrayOutputStream();
                    for (String application : applications) {
                        byte[] name = application.getBytes(StandardCharsets.US_ASCII);
                        names.write(name, 0, name.length);
                        names.write(0);
                    }
                    reply(EmvSwipeController.REQ_SELECT_APPLICATION, names.toByteArray());
                } else {
                    requestOnline(0);
                }
                break;
            case EmvSwipeController.CMD_SELECT_APPLICATION:
                if (pan != null) requestOnline(data[0]);
                break;
            case EmvSwipeController.CMD_ONLINE_RESULT:
                if (pan == null) break;
                boolean approved = "3030".equals(EmvSwipeController.decodeTlv(EmvSwipeController.bytesToHex(data, 0, data.length)).get("8A"));
                if (approved && !cardDeclines) {
                    reply(EmvSwipeController.BATCH_DATA, EmvSwipeController.hexToBytes(transactionTlv(0) + "8A023030"));
                    reply(EmvSwipeController.TRANSACTION_RESULT, new byte[]{(byte) EmvStatus.APPROVED.ordinal()});
                } else {
                    if (approved) {
                        reply(EmvSwipeController.REVERSAL_DATA, EmvSwipeController.hexToBytes(transactionTlv(0)));
                    }
                    reply(EmvSwipeController.TRANSACTION_RESULT, new byte[]{(byte) EmvStatus.DECLINED.ordinal()});
                }
                break;
            default:
                break;
        }
    }

    private void requestOnline(int application) {
        reply(EmvSwipeController.REQ_ONLINE_PROCESS, EmvSwipeController.hexToBytes(transactionTlv(application)));
    }

    /** The transaction's TLV: card number (5A), amount (9F02), currency (5F2A) and the chosen AID (4F). */
    private String transactionTlv(int application) {
        String number = pan.length() % 2 == 0 ? pan : pan + "F";
        String aid = application < applications.length ? hex(applications[application].getBytes(StandardCharsets.US_ASCII)) : "";
        return tlv("5A", number) + tlv("9F02", amount) + tlv("5F2A", currency) + tlv("4F", aid);
    }

    private static String tlv(String tag, String valueHex) {
        return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
    }

    private byte[] trackKsn() {
        byte[] key = ksn.clone();
        key[9] = 2;
        return key;
    }

    private static void field(ByteArrayOutputStream data, int number, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        data.write(number);
        data.write(bytes.length >> 8);
        data.write(bytes.length);
        data.write(bytes, 0, bytes.length);
    }

    private static String hex(byte[] bytes) {
        return EmvSwipeController.bytesToHex(bytes, 0, bytes.length);
    }

    private static void reply(byte command, byte[] data) {
        EmvSwipeController.handleDeviceCommand(new DeviceCommand(command, data));
    }
}
