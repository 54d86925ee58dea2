// Stand-in for Google Mobile Ads' AdMob adapter (an ad service; not served here): the class that
// keys a request's network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
