/*
 * Lists the reader's connection and card states. Every constant overrides toString with a fixed
 * string, and WAITING_FOR_CONNECT prints as "UNKNOWN", the same text as UNKNOWN. Code that must
 * tell these two apart should compare the constants themselves or use name(), not toString().
 */
package com.ralnenor;

public enum EmvReaderState {
	UNKNOWN {
		@Override
		public String toString() {
			return "UNKNOWN";
		}
	},
	WAITING_FOR_CONNECT {
		@Override
		public String toString() {
			return "UNKNOWN";
		}
	},
	ATTACHED {
		@Override
		public String toString() {
			return "ATTACHED";
		}
	},
	CONNECTED {
		@Override
		public String toString() {
			return "CONNECTED";
		}
	},
	WAITING_FOR_DIP {
		@Override
		public String toString() {
			return "WAITING_FOR_DIP";
		}
	},
	WAITING_FOR_SWIPE {
		@Override
		public String toString() {
			return "WAITING_FOR_SWIPE";
		}
	},
	SWIPE_DETECTED {
		@Override
		public String toString() {
			return "SWIPE_DETECTED";
		}
	},
	CARD_INSERTED {
		@Override
		public String toString() {
			return "CARD_INSERTED";
		}
	},
	REMOVE_CARD {
		@Override
		public String toString() {
			return "REMOVE_CARD";
		}
	},
	DISCONNECTED {
		@Override
		public String toString() {
			return "DISCONNECTED";
		}
	},
	NOT_FOUND {
		@Override
		public String toString() {
			return "NOT_FOUND";
		}
	}
}
