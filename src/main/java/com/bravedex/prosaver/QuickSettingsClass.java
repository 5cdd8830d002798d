/*
 * Keeps the tile in step with MainService.isStarted. Each time the panel opens, the tile reads
 * that flag. A tap starts or stops the service, stores the choice under "switch", the key Main's
 * switch also writes, and redraws the tile.
 */
package com.bravedex.prosaver;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Quick Settings tile: shows whether the capture service runs, and a tap starts or stops it.
 */
@TargetApi(Build.VERSION_CODES.N)
public class QuickSettingsClass extends TileService {
    @Override
    public void onStartListening() {
        super.onStartListening();
        showState(MainService.isStarted);
    }

    @Override
    public void onClick() {
        super.onClick();
        // The tile is drawn from this value rather than from the flag, which may not yet reflect
        // the start or stop.
        boolean start = !MainService.isStarted;
        Intent intent = new Intent(getApplicationContext(), MainService.class);
        if (start) {
            startService(intent);
        } else {
            stopService(intent);
        }
        // commit writes synchronously, so the stored choice matches the tile before it redraws.
        Utils.getPrefs(getApplicationContext()).edit().putBoolean("switch", start).commit();
        showState(start);
    }

    private void showState(boolean running) {
        Tile tile = getQsTile();
        // The tile can be null when the service is not listening; nothing is drawn then.
        if (tile == null) return;
        tile.setState(running ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }
}
