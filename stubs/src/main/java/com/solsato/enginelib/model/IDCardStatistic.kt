// Stand-in for the maker's engine library: statistics of the ID card anti-fraud service.
package com.solsato.enginelib.model

class IDCardStatistic {
    var info: String = ""
}
