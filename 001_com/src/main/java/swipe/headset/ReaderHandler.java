/*
 * Turns recorder events posted on this handler into SwipeReader state changes and listener
 * callbacks; the weak reference lets the reader be collected while messages are pending, and such
 * messages are then dropped.
 */
package swipe.headset;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Handler that passes recorder events on to the reader, which it holds through a weak reference.
 */
final class ReaderHandler extends Handler
{
	private WeakReference owner;

	ReaderHandler(SwipeReader reader)
	{
		this.owner = new WeakReference<SwipeReader>(reader);
	}

	@Override
	public final void handleMessage(Message message)
	{
		SwipeReader reader = (SwipeReader) this.owner.get();
		if (reader == null)
		{
			return;
		}

		if (reader.recorder == null)
		{
			return;
		}

		// Code 2 is what SwipeRecorder.sendEvent posts, with the event's ordinal in arg1 and the
		// reason text in obj.
		if (message.what == 2)
		{
			// Indexing values() by ordinal ties both sides to the same declaration order of
			// ReaderEvent.
			ReaderEvent event = ReaderEvent.values()[message.arg1];

			switch (event)
			{
				case FAIL_TO_START:
					reader.fail((String) message.obj);
					break;

				case RECORDING_CARD:
					reader.listener.onWaitingForSwipe();
					break;

				case RECORDING_KSN:
				case IDLE:
					break;

				case INTERRUPTED:
					reader.state = ReaderState.STATE_IDLE;
					reader.listener.onInterrupted();
					break;

				case TIMEOUT:
					reader.state = ReaderState.STATE_IDLE;
					reader.listener.onTimeout();
					break;

				case NO_DEVICES_DETECTED:
					reader.returnToIdle();
					break;

				case ERROR:
					reader.fail((String) message.obj);
					break;

				// Both cases report whatever KSN the recorder currently holds, so a missing KSN
				// still reaches onKsnReceived.
				case NO_KSN_DETECTED:
				case DECODE_KSN_SUCCESS:
					reader.state = ReaderState.STATE_IDLE;
					reader.listener.onKsnReceived(reader.recorder.getKsn());
					break;

				case DECODE_KSN_FAIL:
				case DECODE_CARD_FAIL:
					reader.state = ReaderState.STATE_IDLE;
					reader.listener.onDecodeError();
					break;

				case DECODE_CARD_SUCCESS:
					reader.state = ReaderState.STATE_IDLE;
					// Read from the recorder after its run has ended; the map passed on is the
					// recorder's own field.
					HashMap<String, String> cardTracks = reader.recorder.getCardTracks();
					reader.listener.onCardDataReceived(cardTracks);
					break;

				case CARD_SWIPE_DETECTED:
					reader.listener.onCardSwipeDetected();
					break;

				default:
					break;
			}
		}

		super.handleMessage(message);
	}
}
