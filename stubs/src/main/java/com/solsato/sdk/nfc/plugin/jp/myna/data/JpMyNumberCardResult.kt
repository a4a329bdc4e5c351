// Stand-in for the maker's NFC kit: the Japanese my-number card reader's result.
package com.solsato.sdk.nfc.plugin.jp.myna.data

import com.solsato.sdk.nfc.data.NfcDataResult

class JpMyNumberCardResult(info: Map<String, String>?, photoBitmapBase64: String?) :
    NfcDataResult(info, photoBitmapBase64)
