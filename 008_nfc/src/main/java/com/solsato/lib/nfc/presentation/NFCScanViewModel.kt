/*
 * Takes the document type without storing it; everything else is inherited from CommonViewModel.
 */
package com.solsato.lib.nfc.presentation

import com.solsato.lib.nfc.NFCFlow.NfcType
import com.solsato.lib.ui.common.CommonViewModel

internal class NFCScanViewModel(nfcType: NfcType) : CommonViewModel() {

}
