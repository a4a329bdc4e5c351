// Stand-in for the maker's common library: its view-size helper, used here as a type only.
package com.solsato.common

class SizeHelper
