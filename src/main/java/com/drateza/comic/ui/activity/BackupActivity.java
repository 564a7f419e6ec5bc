/*
 * Shows the account id from ComicApplication.getUid and, when backup is tapped, passes every
 * favourite from FavoriteManager to FirebaseManager.syncFavorites.
 */
package com.drateza.comic.ui.activity;

import android.widget.TextView;

import com.drateza.comic.ComicApplication;
import com.drateza.comic.R;
import com.drateza.comic.manager.FavoriteManager;
import com.drateza.comic.manager.FirebaseManager;

/**
 * Shows the account id and backs the favourites up to the cloud store on request.
 */
public class BackupActivity extends BaseActivity {

    @Override
    protected int layoutRes() {
        return R.layout.activity_backup;
    }

    @Override
    protected void setupViews() {
        setTitle(R.string.nav_account);
        TextView account = findViewById(R.id.account_id);
        account.setText(getString(R.string.account_id, ComicApplication.getUid()));
        findViewById(R.id.backup).setOnClickListener(v -> {
            FirebaseManager.getInstance().syncFavorites(FavoriteManager.getInstance().loadAll());
            // The toast follows the call directly and reports nothing about how the sync went.
            toast(R.string.backup_started);
        });
    }
}
