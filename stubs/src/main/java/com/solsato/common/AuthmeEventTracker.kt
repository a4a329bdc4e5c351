// Stand-in for the maker's common library: the names of the events its tracker records.
package com.solsato.common

class AuthmeEventTracker {

    enum class Description {
        UploadingStart,
        UploadingEnd,
        Timeout,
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

    enum class Action { Show, Confirm, Complete, BtnClose, BtnStart }

    enum class View { Confirm, Select }

    enum class Event { TWID, TWHealthCard, TWDriverLicense, ResidencePermit, Passport, SelectCardTypeAndCountry }

    enum class Feature { SelectCardTypeAndCountry }
}
