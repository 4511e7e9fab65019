package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

/**
 * State of the card on the reader.
 */
enum CardStatus {
    /**
     * CARD_LOST is the only state, and the enum is visible only inside this package.
     */
    CARD_LOST
}
