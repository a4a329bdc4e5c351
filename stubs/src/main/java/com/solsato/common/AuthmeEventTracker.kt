// Stand-in for the maker's common library: the names of the events its tracker records.
package com.solsato.common

class AuthmeEventTracker {

    enum class Description {
        UploadingStart,
        UploadingEnd,
        Timeout
    }

    enum class Action {
        Show,
        Confirm,
        Complete
    }

    enum class View {
        Confirm
    }

    enum class Event {
        TWID,
        TWHealthCard,
        TWDriverLicense,
        ResidencePermit,
        Passport
    }
}
