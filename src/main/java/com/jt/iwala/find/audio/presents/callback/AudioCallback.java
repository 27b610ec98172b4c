/*
 * Declares no methods; AudioRoomActivity implements it, so it only serves as a marker type.
 */
package com.jt.iwala.find.audio.presents.callback;

public interface AudioCallback{
}
