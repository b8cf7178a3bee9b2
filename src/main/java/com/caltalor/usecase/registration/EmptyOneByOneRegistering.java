/*
 * No-op OneByOneRegisteringBase; start and registerNextPlayer both do nothing.
 */
package com.caltalor.usecase.registration;

public class EmptyOneByOneRegistering implements OneByOneRegisteringBase {
    @Override
    public void start() {

    }

    @Override
    public void registerNextPlayer() {

    }
}
