package it.taldalor.ilmessaggerofeed.flipper.enrichment.video

/** The video screen of large screens. */
class EVideoTablet : EVideoOldSfogliatore()
