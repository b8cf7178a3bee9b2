/*
 * Lists the player registration types with the integer codes stored in JSON.
 */
package com.caltalor.SpinnerApp.entities;

import java.io.Serializable;

public enum PlayerType implements Serializable {
    NOT_REGISTERED(0), SIMPLE_NAME(1), AUTO_EMAIL(2), REAL_EMAIL(3), VACANT(4);

    private int num;

    PlayerType( int num ) {
        this.num = num;
    }

    public int num() {
        return num;
    }

    /**
     * Any unknown code, such as 7, maps to NOT_REGISTERED.
     */
    public static PlayerType parse( int num ) {
        for ( PlayerType type : values() ) {
            if ( type.num == num ) return type;
        }
        return NOT_REGISTERED;
    }


}
