// Stand-in for the maker's common library: the names of the events its tracker records.
package com.solsato.common

class AuthmeEventTracker {

    enum class Description {
        UploadingStart,
        UploadingEnd,
        NoCard,
        Error,
        WrongCardType,
        Blur,
        Reflective,
        PositionNotMatch,
        Motion,
        Pass,
        Gray,
        NotAligned
    }

    enum class Action { Show, Confirm, BtnClose, BtnStart }

    enum class View { Confirm, Select }

    enum class Event { SelectCardTypeAndCountry }

    enum class Feature { SelectCardTypeAndCountry }
}
