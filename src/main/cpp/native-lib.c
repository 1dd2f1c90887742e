/* The native library that IntroActivity loads; the app calls no function in it. */
