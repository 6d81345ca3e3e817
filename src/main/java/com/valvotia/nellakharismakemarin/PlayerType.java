package com.valvotia.nellakharismakemarin;

/**
 * How the player gets its audio; sent as the ordinal in PLAYER_TYPE extras.
 */
public enum PlayerType {
    /**
     * The ordinal is what gets sent, so new constants go after this one to keep its value 0.
     */
    STREAM
}
