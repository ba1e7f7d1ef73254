package com.cytefen.commando

/** One utterance: the text and the volume, speech rate and pitch to speak it with. */
data class NarrationRequest(val text: String, val volume: Float, val rate: Float, val pitch: Float)
