package ch.dravalix.volantisops.pilot.data

enum class TrafficKind { ADSL, RID, ADSB }
