package com.caltalor.SpinnerApp.entities

enum class EjectCardMethod(val value: Int) {
    NoSet(-1),
    ManualAtLiveScreen(0),  // cards eject to all rounds controlled at Live screen manually
    AllRoundsAuto(1),       // cards ejected for all rounds automatically
    FirstRoundAuto(2),      // cards ejected to first round automatically - remaining rounds manually
    NotFirstRoundAuto(3),   // cards ejected to all rounds except first round automatically
    TabletControlled(4);    // cards eject to all rounds controlled manually by player on the tablet

    companion object {
        private val map = EjectCardMethod.values().associateBy(EjectCardMethod::value)
        /**
         * Unlike AppType and ScoreType, an unknown value throws NoSuchElementException rather than
         * falling back.
         */
        fun from(value: Int) = map.getValue(value)
        /**
         * The when is exhaustive, so adding a constant requires a matching description here.
         */
        fun toString(method: EjectCardMethod) = when (method) {
            NoSet -> "Unavailable"
            ManualAtLiveScreen -> "Cards eject to all rounds controlled at Live screen manually"
            AllRoundsAuto -> "Cards ejected for all rounds automatically"
            FirstRoundAuto -> "Cards ejected to first round automatically - remaining rounds manually"
            NotFirstRoundAuto -> "Cards ejected to all rounds except first round automatically"
            TabletControlled -> "Cards eject to all rounds controlled manually by player on the tablet"
        }
    }

}
