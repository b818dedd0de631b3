package com.ralnenor.models;

/**
 * CFEMVTransaction States
 */
public enum CFEMVTransactionState {

    /**
     * The unknown state
     */
    UNKNOWN {
        // Each constant gives its own toString body, so every constant is an anonymous subclass.
        // getClass() on a constant is therefore not CFEMVTransactionState.class; use
        // getDeclaringClass() for type checks. The overrides also keep toString() apart from
        // name(), so code that parses these strings must follow the literal returned here.
        @Override
        public String toString() {
            return "UNKNOWN";
        }
    },

    /**
     * A new transaction
     * No state has been set on the transaction yet.
     */
    NEW {
        // NEW is the state before anything is set on the transaction, which keeps it apart from
        // UNKNOWN.
        @Override
        public String toString() {
            return "NEW";
        }
    },

    /**
     * Waiting for the card to be dipped.
     */
    WAITING_FOR_DIP {
        @Override
        public String toString() {
            return "WAITING_FOR_DIP";
        }
    },

    /**
     * Waiting for the card to be swiped.
     */
    WAITING_FOR_SWIPE {
        @Override
        public String toString() {
            return "WAITING_FOR_SWIPE";
        }
    },

    /**
     * The transaction is pending.
     */
    PENDING {
        @Override
        public String toString() {
            return "PENDING";
        }
    },

    /**
     * The transaction has been approved
     */
    APPROVED {
        @Override
        public String toString() {
            return "APPROVED";
        }
    },

    /**
     * The transaction was declined.
     */
    DECLINED {
        @Override
        public String toString() {
            return "DECLINED";
        }
    },

    /**
     * Fallback to the magnetic stripe.
     */
    FALLBACK {

        // The blank line inside the body has no effect; the override behaves like all the others.
        @Override
        public String toString() {
            return "FALLBACK";
        }
    },

    /**
     * The transaction has errored out.
     */
    ERRORED_OUT {
        // ERRORED_OUT and ERROR are separate constants with separate strings. Callers matching on
        // failure must check both.
        @Override
        public String toString() {
            return "ERRORED_OUT";
        }
    },

    /**
     * The transaction encountered an error
     */
    ERROR {
        @Override
        public String toString() {
            return "ERROR";
        }
    },

    /**
     * The transaction needs to be tried again
     */
    TRY_AGAIN {
        @Override
        public String toString() {
            return "TRY_AGAIN";
        }
    },

    /**
     * The transaction was terminated
     */
    TERMINATED {
        // This is the one constant whose string differs from its name: TERMINATED returns
        // "TERMINATE". valueOf(TERMINATED.toString()) throws IllegalArgumentException, and string
        // comparisons must use "TERMINATE".
        @Override
        public String toString() {
            return "TERMINATE";
        }
    },

    /**
     * The transaction was canceled
     */
    CANCEL {
        // The name and string here are CANCEL, unlike CFEMVMessage's TRANSACTION_CANCELLED.
        // Mapping between the two enums cannot rely on equal names.
        @Override
        public String toString() {
            return "CANCEL";
        }
    },

    /**
     * CAPK check failed
     */
    CAPK_FAIL {
        @Override
        public String toString() {
            return "CAPK_FAIL";
        }
    },

    /**
     * Currently inserted card isn't an ICC card
     */
    NOT_ICC {
        @Override
        public String toString() {
            return "NOT_ICC";
        }
    },

    /**
     * Currently inserted card is blocked
     */
    CARD_BLOCKED {
        @Override
        public String toString() {
            return "CARD_BLOCKED";
        }
    },

    /**
     * A device error occurred
     */
    DEVICE_ERROR {
        @Override
        public String toString() {
            return "DEVICE_ERROR";
        }
    },

    /**
     * Card isn't supported
     */
    CARD_NOT_SUPPORTED {
        @Override
        public String toString() {
            return "CARD_NOT_SUPPORTED";
        }
    },

    /**
     * Card doesn't contain any ICC mandatory data
     */
    MISSING_MANDATORY_DATA {
        @Override
        public String toString() {
            return "MISSING_MANDATORY_DATA";
        }
    },

    /**
     * Card contains no compatible emv apps
     */
    NO_EMV_APPS {
        // This is NO_EMV_APPS, while CFEMVMessage uses NO_EMV_APP. The spellings differ, so a
        // name-based mapping fails here too.
        @Override
        public String toString() {
            return "NO_EMV_APPS";
        }
    },

    /**
     * ICC data is invalid
     */
    INVALID_ICC_DATA {
        @Override
        public String toString() {
            return "INVALID_ICC_DATA";
        }
    },

    /**
     * A needed ICC condition isn't satisfied
     */
    CONDITION_NOT_SATISFIED {
        // This is singular CONDITION_NOT_SATISFIED, while CFEMVMessage uses
        // CONDITIONS_NOT_SATISFIED; match them explicitly.
        @Override
        public String toString() {
            return "CONDITION_NOT_SATISFIED";
        }
    },

    /**
     * Inserted application is blocked
     */
    APPLICATION_BLOCKED {
        @Override
        public String toString() {
            return "APPLICATION_BLOCKED";
        }
    },

    /**
     * Card removed
     */
    ICC_CARD_REMOVED {
        @Override
        public String toString() {
            // The trailing comma after the last constant is legal Java. A new constant can be
            // added after it without touching this line.
            return "ICC_CARD_REMOVED";
        }
    },

}
