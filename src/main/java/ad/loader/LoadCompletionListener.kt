package ad.loader

/** Told once a slot's ad has loaded (true); its answer is ignored. */
typealias LoadCompletionListener = (Boolean) -> Boolean
