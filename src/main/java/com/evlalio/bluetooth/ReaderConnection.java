/*
 * Drives a serial-profile Bluetooth link to a card reader. It starts ConnectThread to connect and
 * keeps one ConnectedThread reading replies. It also builds command frames and turns replies into
 * listener callbacks and option dialogs. Each send method stores in expectedResponse the code of
 * the reply it waits for; when a frame arrives, ConnectedThread copies that code into
 * currentCommand. handleResponse then dispatches on the reply kind (ACK, NAK or data) and on that
 * code, and it calls resetState at the end unless the code is the init sequence, 11. Messages and
 * data are posted through bluetoothHandler to the thread that built this object.
 */
package com.evlalio.bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.Toast;

import com.ralnenor.CardReaderCommands;

import java.io.IOException;
import java.util.UUID;

public class ReaderConnection implements CardReaderCommands {
    ReaderListener listener;

    /**
     * The command a reply is handled as. Its start value 0x13 (19) is also what resetState stores
     * in expectedResponse and what ConnectedThread sets on disconnect.
     */
    int       currentCommand   = 0x13;
    /**
     * Set by each send method before writing, and read by ConnectedThread when a reply frame
     * arrives.
     */
    int       expectedResponse = -1;

    /**
     * Position 0 to 3 in the init sequence, which ACKs to command 11 advance.
     */
    private int       initStep      = 0;
    /**
     * Counts NAKs during the init sequence. Any ACK to command 11 sets it back to 0.
     */
    private int       retryCount    = 0;
    /**
     * The item checked in the next choice dialog; -1 checks none.
     */
    private int       selectedOption  = -1;


    boolean           connected     = false;
    boolean                 connecting      = false;

    /**
     * When false, data replies skip option parsing and dialogs but still reach onReceivedData.
     */
    private boolean         parsingEnabled = true;
    private Context         context = null;

    /**
     * A Handler built with no arguments binds to the current thread's Looper, so this object must
     * be built on a thread that has one, and posted work runs there.
     */
    Handler bluetoothHandler = new Handler();
    /**
     * Null when the device has no Bluetooth adapter, which connect checks for.
     */
    BluetoothAdapter  bluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();
    private UUID            sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");     // Standard SerialPortServiceID

    private ConnectThread   connectThread   = null;
    private ConnectedThread connectedThread = null;

    public ReaderConnection(Context context) {
        this.context = context;
    }

    /**
     * synchronized serializes callers, so two concurrent calls cannot both see connecting as false
     * and start two attempts.
     */
    public synchronized void connect(BluetoothDevice device){
        // A null device only posts a message and returns without starting a connect attempt.
        if (device == null) { postMessage("Can't find the com.evlalio.bluetooth device<null>.", 2); return; }
        if(bluetoothAdapter == null) { postMessage("The com.evlalio.bluetooth is unsurpported in your device.", 0); }
        else if(connecting) { return; }
        else { startConnectThread(device); }
    }
    public void disconnect(){
        cancelThreads();
    }
    public boolean isConnected(){
        return this.connected;
    }
    public void setListener(ReaderListener listener){
        this.listener = listener;
    }
    /**
     * Returns false when no link has been set up or the write fails. The bytes are written on the
     * caller's thread.
     */
    public boolean sendBytes(byte[] wcommands){
        boolean result = false;
        if (connectedThread != null) {
            result = connectedThread.write(wcommands);
        }
        return result;
    }

    private void startConnectThread(BluetoothDevice device){
        // Any existing link or attempt is closed first, so only one of each is tracked.
        cancelThreads();
        ConnectThread connectThread = new ConnectThread(this, device);
        // connecting is set before the thread starts, which clears it when the connect succeeds or
        // fails, so connect() ignores calls only while an attempt is in progress.
        connecting = true;
        connectThread.start();
        this.connectThread = connectThread;
    }
    /**
     * The default socket for ConnectThread. It is created here and connected there.
     */
    BluetoothSocket createSocket(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = null;
        socket = device.createRfcommSocketToServiceRecord(sppUuid);
        return socket;
    }
    /**
     * Called on ConnectThread's thread after connect succeeds. A null socket is ignored, and the
     * streams of an older reader are closed before the new one starts.
     */
    void startConnectedThread(BluetoothSocket socket){

        if(socket == null) { return; }
        if(connectedThread != null) { connectedThread.closeStreams(); }

        ConnectedThread connectedThread = new ConnectedThread(this, socket);
        connectedThread.start();
        this.connectedThread = connectedThread;
    }
    /**
     * Closing the sockets makes a blocked connect or read throw, which ends those threads through
     * their failure paths. connecting is cleared only when an attempt was being tracked.
     */
    private void cancelThreads(){
        if (connectedThread != null) {
            connectedThread.closeStreams();
            connectedThread = null;
        }
        if (connectThread != null) {
            connectThread.closeSocket();
            connectThread = null;
            connecting = false;
        }
    }
    /**
     * Posted to bluetoothHandler so it runs on that handler's thread rather than on the reader
     * threads.
     */
    void postMessage(String msg, int duration){
        bluetoothHandler.post(new ErrorNotifier(this, duration, msg));
    }
    /**
     * ConnectedThread passes 0, 6 or 21, the same reply kinds that handleResponse switches on.
     */
    void postData(byte[] data, int formated_data){
        bluetoothHandler.post(new DataNotifier(this, data, formated_data));
    }
    final void postReset(){
        bluetoothHandler.post(new ResetNotifier(this));
    }

    /**
     * Reads currentCommand, which ConnectedThread fills from expectedResponse before posting the
     * frame. Reply kinds other than 0, 6 and 21 do nothing except the final reset.
     */
    protected void handleResponse(byte[] rawData, int response){

        switch(response){

        case 6 :    // ACK

            switch(currentCommand){

            // Command 11 is the multi-step init run by sendRaw: each ACK sends the next step, and
            // the listener hears one onReceivedSuccess only after the ACK to step 3.
            case 11 :   // initialization sequence

                // Either start initialization, or complete the process

                switch(initStep){

                // Trace: an ACK at step 0 sends altNameCommand and moves to step 1, the next sends
                // nameCommand and moves to 2, then trackStatusCommand moves to 3. sendRaw keeps
                // expectedResponse at 11, so each following ACK lands here again.
                case 0 :
                    sendRaw(CardReaderCommands.altNameCommand);
                    initStep++;
                    break;

                case 1 :
                    sendRaw(CardReaderCommands.nameCommand);
                    initStep++;
                    break;

                case 2 :
                    sendRaw(CardReaderCommands.trackStatusCommand);
                    initStep++;
                    break;

                case 3 :
                    initStep = 0;
                    if (listener != null) {
                        listener.onReceivedSuccess(currentCommand);
                    }
                    break;
                }
                // Clearing retryCount on each ACK gives every step a fresh budget of three
                // resends.
                retryCount = 0;
                break;

            default :
                if (listener != null) {
                    listener.onReceivedSuccess(currentCommand);
                }
                break;
            }

            break;

        case 21 :   // NAK

            switch(currentCommand){
            case 11 :

                // On NAK the current step is sent again until retryCount reaches 3; the fourth NAK
                // reports onReceivedFailed instead, and retryCount keeps growing after that.
                switch(initStep){
                case 0 :
                    if(retryCount < 3) {
                        // Step 0 is resent as resetCommand, but only step 1 is sent from the ACK
                        // path, so step 0 must be sent outside this method.
                        sendRaw(CardReaderCommands.resetCommand);
                    }
                    break;

                case 1 :
                    if(retryCount < 3) {
                        sendRaw(CardReaderCommands.altNameCommand);
                    }
                    break;

                case 2 :
                    if(retryCount < 3) {
                        sendRaw(CardReaderCommands.nameCommand);
                    }
                    break;

                case 3 :
                    if(retryCount < 3) {
                        sendRaw(CardReaderCommands.trackStatusCommand);
                    }
                    break;

                }

                if(retryCount >= 3 && listener != null) {
                    listener.onReceivedFailed(currentCommand);
                }
                // With initStep back at 0, a later ACK restarts the sequence at altNameCommand and
                // clears retryCount. Until that ACK arrives, each further NAK reports failure
                // again.
                if(retryCount >= 3) { initStep = 0; }
                retryCount++;

                break;

            default : // currentCommand != initialization
                // Outside the init sequence, a NAK is reported at once and nothing is resent.
                if (listener != null){
                    listener.onReceivedFailed(currentCommand);
                }
                break;
            }
            break;

        case 0 :
            // status or data response
            try{
                // rawData[4] holds the setting byte in a status reply; a short frame throws, the
                // catch swallows it, and onReceivedData still fires.
                selectedOption = -1;
                if(parsingEnabled){
                    switch(currentCommand){
                    // Command 6 comes from setTrackData. Bytes 0x30 to 0x34 become indexes 0 to 4,
                    // in the same order as the data in showFormatOptions; for example, 0x32 checks
                    // item 2. Any other byte leaves -1, so no item is checked.
                    case 6 :
                        switch(rawData[4]){
                        case 0x30: selectedOption = 0; break;
                        case 0x31: selectedOption = 1; break;
                        case 0x32: selectedOption = 2; break;
                        case 0x33: selectedOption = 3; break;
                        case 0x34: selectedOption = 4; break;
                        }
                        showFormatOptions();
                        break;

                    // Command 10 comes from setEncryption. The indexes follow the data {0x32,
                    // 0x31} in showEncryptionOptions, so 0x31 checks item 1.
                    case 10 :
                        switch(rawData[4]){
                        case 0x31: selectedOption = 1; break;
                        case 0x32: selectedOption = 0; break;
                        }
                        showEncryptionOptions();
                        break;

                    // Command 8 comes from setKeyType; 0x30 and 0x31 map to items 0 and 1.
                    case 8 :
                        switch(rawData[4]){
                        case 0x30: selectedOption = 0; break;
                        case 0x31: selectedOption = 1; break;
                        }
                        showKeyOptions();
                        break;

                    // Command 7 comes from setTerminator. 0x0D checks item 0 and 0x00 checks item
                    // 1; any other byte falls to item 2, the Others entry.
                    case 7 :
                        switch(rawData[4]){
                        case 0x0: selectedOption = 1; break;
                        case 0x0D: selectedOption = 0; break;
                        }

                        if( selectedOption == -1 ){ selectedOption = 2; }

                        showTerminatorOptionsAlt();
                        break;

                    // Command 2 comes from setTrackSelection. Bytes 0x30 to 0x39 map to items 0 to
                    // 9 of showTrackOptions.
                    case 2 :
                        switch(rawData[4]){
                        case 0x30: selectedOption = 0; break;
                        case 0x31: selectedOption = 1; break;
                        case 0x32: selectedOption = 2; break;
                        case 0x33: selectedOption = 3; break;
                        case 0x34: selectedOption = 4; break;
                        case 0x35: selectedOption = 5; break;
                        case 0x36: selectedOption = 6; break;
                        case 0x37: selectedOption = 7; break;
                        case 0x38: selectedOption = 8; break;
                        case 0x39: selectedOption = 9; break;
                        }
                        showTrackOptions();
                        break;

                    // Command 3 comes from sendChar. It uses the same mapping as command 7 but
                    // opens the dialog tagged 3.
                    case 3 :
                        switch(rawData[4]){
                        case 0x0: selectedOption = 1; break;
                        case 0x0D: selectedOption = 0; break;
                        }

                        //If none of these are selected, user has other in mind
                        if( selectedOption == -1 ){ selectedOption = 2; }

                        // Show options so user can pick
                        showTerminatorOptions();
                        break;
                    }
                }
            }catch(Exception ex){    }
            if (listener != null){
                listener.onReceivedData(currentCommand, rawData);
            }
            break;

        default :
            break;
        }
        // Skipped during init because handleResponse may have just called sendRaw, which set
        // expectedResponse to 11; resetting it to 19 here would attach the next ACK to a different
        // command. In every other case expectedResponse goes back to 19.
        if (currentCommand != 11){ resetState(); }
    }

    /**
     * Options 0 and 1 allow 15 characters, matching the cut in sendName and sendNameAlt. Options 2
     * and 3 allow 6, matching the track senders. Any other value allows 1, because the character
     * modes of InputDialogListener read only charAt(0). options is passed on as the mode of the OK
     * listener.
     */
    public final void showInputDialog(int options){
        Context context = this.context;
        EditText editor = new EditText(context);
        String msg = null;
        int maxChar = 15;

        if(options <= 3 && options >= 0){
            if(options == 0 || options == 1) { maxChar = 15; }
            else { maxChar = 6; }
            editor.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxChar) });
            msg = "Can only input " + maxChar + " characters.";
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }else{
            maxChar = 1;
            editor.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxChar) });
            msg = "Can only input " + maxChar + " character.";
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }

        InputTextWatcher maxLengthWatcher = new InputTextWatcher(this, editor, context);
        editor.addTextChangedListener(maxLengthWatcher);
        new AlertDialog.Builder(context)
            .setTitle("Input")
            .setView(editor)
            .setPositiveButton("OK", new InputDialogListener(this, editor, options, context))
            .setNegativeButton("Cancel", new DialogCancelListener(this)).show();

    }

    /**
     * data holds the track codes for the mode, in the same order as items. -1 opens the list with
     * nothing checked.
     */
    void showTrackDialog(Context context, String input, int data[], final int option){
        final String items[] = {"Track1", "Track2", "Track3"};

        new AlertDialog.Builder(context)
        .setTitle("Choose Track")
        .setSingleChoiceItems(items, -1, new TrackSelectListener(this, option, data, input))
        .setNegativeButton("Cancel", new TrackCancelListener(this)).show();
    }

    /**
     * items and data are parallel arrays. selectedOption, set by handleResponse just before this
     * call, marks the checked item, and option is the command code the reply answered.
     */
    private void showChoiceDialog(Context context, String[] items, int data[], int option){

        new AlertDialog.Builder(context)
        .setTitle("Your Choice")
        .setSingleChoiceItems(items, selectedOption, new ChoiceSelectListener(this, option, data))
        .setNegativeButton("Cancel", new ChoiceCancelListener(this))
        .create().show();
    }

    protected void showFormatOptions(){
        // Index i is both the dialog item and the reply byte 0x30 + i that handleResponse maps
        // back to it.
        final int data[]            = {0x30, 0x31, 0x32, 0x33, 0x34};
        final String items[]        = {
                "Raw Data Decoding in Both Directions, send out in ID TECH mode",
                "Decoding in Both Directions",
                "Moving stripe along head in direction of encoding",
                "Moving stripe along head against direction of encoding",
                "Raw Data Decoding in Both Directions, send out in other mode"};

        showChoiceDialog(this.context, items, data, 6);
    }

    protected void showEncryptionOptions(){
        // The order runs against the byte values, which is why handleResponse maps 0x32 to index
        // 0.
        final int data[]        = {0x32, 0x31};
        final String items[]    = {"Enable AES Encryption", "Enable TDES Encryption"};

        showChoiceDialog(this.context, items, data, 10);
    }

    protected void showKeyOptions(){
        final int data[]        = {0x30, 0x31};
        final String items[]    = {"Fix Key", "DUKPT Key"};

        showChoiceDialog(this.context, items, data, 8);
    }

    protected void showTrackOptions(){
        final int data[]        = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39};
        final String items[]    = {
                "Any Track",
                "Require Track 1 Only",
                "Require Track 2 Only",
                "Require Track 1 and Track 2",
                "Require Track 3 Only",
                "Require Track 1 and Track 3",
                "Require Track 2 and Track 3",
                "Require All Tracks",
                "Any Track 1 and 2",
                "Any Track 2 and 3"};

        showChoiceDialog(this.context, items, data, 2);
    }

    protected void showTerminatorOptions(){
        // The Others entry carries 0x1, and handleResponse checks it for any reply byte other than
        // 0x0D and 0x00.
        final int data[]        = {0x0D, 0x0, 0x1};
        final String items[]    = {"CR(0Dh)", "NONE(00h)", "Others"};

        showChoiceDialog(this.context, items, data, 3);
    }

    protected void showTerminatorOptionsAlt(){
        // Same choices as showTerminatorOptions, but tagged 7 for the reply to setTerminator
        // instead of 3.
        final int data[]        = {0x0D, 0x0, 0x1};
        final String items[]    = {"CR(0Dh)", "NONE(00h)", "Others"};

        showChoiceDialog(this.context, items, data, 7);
    }

    /**
     * Send a device name to the reader
     */
    public void sendName(String raw_device_name){
        byte[] wcommands, header;
        try{

            // Cut to 15 characters, the most showInputDialog lets a user type for this mode.
            if(raw_device_name != null && raw_device_name.length() > 15) {
                raw_device_name = raw_device_name.substring(0, 15);
            }

            header = new byte[]{0x02, 0x53, (byte) 0xD3};
            expectedResponse = 12;
            // A null name makes buildPacket throw, and the catch below swallows it, so nothing is
            // sent even though expectedResponse is already 12.
            wcommands = buildPacket(raw_device_name, header);
            sendBytes(wcommands);

        }catch(Exception ex){   }
    }

    /**
     * Frame layout is header, encoded payload, 0x03, then a check byte that XORs both parts'
     * checksums with 0x03. Example: a 3-byte header and the name "AB" (a 4-byte payload) give 3 +
     * 4 + 2 = 9 bytes.
     */
    private byte[] buildPacket(String raw_data, byte[] header){
        byte[] wcommands, payload;

        payload = encodeString(raw_data);
        wcommands = new byte[header.length + payload.length + 2];
        wcommands[wcommands.length - 2] = 0x03;

        System.arraycopy(header, 0, wcommands, 0, header.length);
        System.arraycopy(payload, 0, wcommands, header.length, payload.length);
        wcommands[wcommands.length - 1] = (byte)(Checksum.calculate(header) ^ Checksum.calculate(payload) ^ 0x03);

        return wcommands;
    }

    private byte[] encodeString(String raw_device_name){
        byte[] wcommands = null;
        if(raw_device_name != null){

            // getBytes uses the platform default charset, so for non-ASCII text name.length can
            // exceed the character count.
            byte[] name = raw_device_name.getBytes();
            // decimal lengths are written as hex digits
            byte encoded_name_length = Byte.parseByte(String.valueOf(raw_device_name.length()), 16);
            // Example: a 12-character ASCII name gives a length byte of 0x12 (18), and its data
            // length "13" is read as 0x13. A data length of 80 or more parses above 127 and throws
            // NumberFormatException.
            byte encoded_name_data_length = Byte.parseByte(String.valueOf(name.length + 1), 16);

            wcommands = new byte[name.length + 2];
            wcommands[0] = encoded_name_data_length;
            wcommands[1] = encoded_name_length;
            System.arraycopy(name, 0, wcommands, 2, name.length);
        }
        return wcommands;
    }

    public void sendNameAlt(String raw_device_name){
        byte[] wcommands, header;
        try{

            if(raw_device_name != null && raw_device_name.length() > 15) {
                raw_device_name = raw_device_name.substring(0, 15);
            }

            // Same frame as sendName, but with command byte 0xD2 instead of 0xD3.
            header = new byte[]{0x02, 0x53, (byte) 0xD2};
            expectedResponse = 12;
            wcommands = buildPacket(raw_device_name, header);
            sendBytes(wcommands);

        }catch(Exception ex){   }
    }

    /**
     * Fixed seven-byte frame: index 4 carries the option, and index 6 gets the checksum of the
     * whole array, taken while that slot is still 0. Values outside 0x30–0x34 return with nothing
     * sent and expectedResponse unchanged.
     */
    public void setTrackData(int options){
        byte[] wcommands = null;
        wcommands = new byte[]{0x02, 0x53, 0x1D, 0x01, 0x00, 0x03, 0x00};

        switch(options){
        case 0x30:
        case 0x31:
        case 0x32:
        case 0x33:
        case 0x34:
            wcommands[4] = (byte) options;
            break;
        default:
            return;
        }

        wcommands[6] = Checksum.calculate(wcommands);
        expectedResponse = 6;
        sendBytes(wcommands);
    }


    /**
     * Same frame and rule as setTrackData with command 0x4C; only 0x30 to 0x32 are sent.
     */
    public void setEncryption(int option){
        byte[] wcommands = new byte[]{0x02, 0x53, 0x4C,0x01, 0x00, 0x03, 0x00};

        switch(option){
        case 0x30:
        case 0x31:
        case 0x32:
            wcommands[4] = (byte) option;
            break;
        default:
            return;
        }

        wcommands[6] = Checksum.calculate(wcommands);
        expectedResponse = 10;
        sendBytes(wcommands);
    }

    /**
     * Command 0x58; only 0x30 and 0x31 are sent.
     */
    public void setKeyType(int option){

        byte[] wcommands = new byte[]{0x02, 0x53, 0x58,0x01, 0x00, 0x03, 0x00};

        switch(option){
        case 0x30:
        case 0x31:
            wcommands[4] = (byte) option;
            break;
        default:
            return;
        }

        wcommands[6] = Checksum.calculate(wcommands);
        expectedResponse = 8;
        sendBytes(wcommands);
    }

    /**
     * Command 0x13; bytes 0x30 to 0x39 are sent, and anything else is dropped.
     */
    public void setTrackSelection(int options){
        byte[] wcommands = new byte[]{0x02, 0x53, 0x13,0x01, 0x00, 0x03, 0x00};

        switch(options){
        case 0x30 :
        case 0x31 :
        case 0x32 :
        case 0x33 :
        case 0x34 :
        case 0x35 :
        case 0x36 :
        case 0x37 :
        case 0x38 :
        case 0x39 :
            wcommands[4] = (byte) options;
            break;
        default:
            return;
        }

        wcommands[6] = Checksum.calculate(wcommands);
        expectedResponse = 2;
        sendBytes(wcommands);
    }

    public void sendChar(char option){
        byte[] wcommands = null;
        // Characters above 0x7F are dropped and nothing is sent.
        if(option >= 0 && option <= 0x7F){ //Make sure char is 7-bit ASCII
            wcommands = new byte[]{0x02, 0x53, 0x17, 0x01, (byte) option, 0x03, 0x00};
            expectedResponse = 3;
            wcommands[6] = Checksum.calculate(wcommands);
            sendBytes(wcommands);
        }
    }

    /**
     * Unlike the other setters, any option is sent. Only 0x30 and 0x31 update expectedResponse (to
     * 4 and 5), so any other value leaves whatever the previous command stored.
     */
    public void setFormat(int option){
        byte[] wcommands = new byte[]{0x02, 0x53, 0x1A, 0x01, 0x00, 0x03, 0x00};

        switch(option){
        case 0x30 :
            expectedResponse = 4;
            break;
        case 0x31 :
            expectedResponse = 5;
            break;
        default:
            break;
        }
        wcommands[4] = (byte) option;
        wcommands[6] = Checksum.calculate(wcommands);
        sendBytes(wcommands);
    }

    /**
     * There is no range check: the int is cut to its low byte, so the character from
     * InputDialogListener arrives as its low 8 bits.
     */
    public void setTerminator(int option){
        byte[] wcommands = new byte[]{0x02, 0x53, 0x21,0x01, 0x00, 0x03 , 0x00};
        wcommands[4] = (byte) option;
        expectedResponse = 7;
        wcommands[6] = Checksum.calculate(wcommands);
        sendBytes(wcommands);
    }

    /**
     * Only tracks 0x34 to 0x36 are sent, with the track code as the command byte. The name is cut
     * to 6 characters, the limit showInputDialog sets for modes 2 and 3.
     */
    public void sendTrackData(int track, String name){

        if(name != null && name.length() > 6){ name = name.substring(0, 6);}
        byte[] header = new byte[]{0x02, 0x53, 0x00};    //Later, add command

        switch(track){
        case 0x34 :
        case 0x35 :
        case 0x36 :
            header[2] = (byte) track;    //Command
            expectedResponse = 1;
            break;

        default :
            return;
        }

        byte[] wcommands = buildPacket(name, header);
        sendBytes(wcommands);
    }

    /**
     * Same as sendTrackData but for tracks 0x37 to 0x39, and it waits for reply code 0.
     */
    public void sendTrackDataAlt(int track, String name){
        byte[] wcommands, header;

        if(name != null && name.length() > 6){ name = name.substring(0, 6);}
        header = new byte[]{0x02, 0x53, 0x00};    //Later, add command

        switch(track){
        case 0x37 :
        case 0x38 :
        case 0x39 :
            header[2] = (byte) track;    //Command
            expectedResponse = 0;
            break;

        default :
            return;
        }

        wcommands = buildPacket(name, header);
        sendBytes(wcommands);
    }

    /**
     * Code 11 routes the next ACK or NAK into the init sequence in handleResponse.
     */
    protected void sendRaw(byte[] commands){
        expectedResponse = 11;
        sendBytes(commands);
    }

    public void sendRawAlt(byte[] commands){
        expectedResponse = 1;
        sendBytes(commands);
    }

    public void sendPacket(byte[] commands){
        expectedResponse = 0;
        sendBytes(commands);
    }

    /**
     * Called by handleResponse after any reply outside the init sequence.
     */
    public void resetState(){ expectedResponse = 19; }
}
