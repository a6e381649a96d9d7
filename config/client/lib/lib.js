// Stand-in for the JavaScript opener library that a built envelope carries for the browser,
// which this project does not have: envelopes built with it open with the Java classes
// (LocalEnvelopeDecrypter, EnvelopeOpener) only, not in a browser.
// Version: 2.3
