package com.zenbevio.analytics;

/**
 * Declares no members, so it adds nothing beyond plain Object.
 */
class a_2 {}
