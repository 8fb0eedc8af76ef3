/*
 * A dialog button listener that keeps a Game reference and does nothing when pressed.
 */
package com.lanveria.engineoverseaqp.main;

import android.content.DialogInterface;

class NoOpOnClickListener implements DialogInterface.OnClickListener {
    final Game game;


    NoOpOnClickListener(Game game) {
         this.game = game;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
