package com.fentarix.wedovoice;

/**
 * One line of the talk between the user and the assistant. VoiceService keeps a list of them but
 * fills none.
 */
public class TalkBean {
}
