package com.nordanix.plugins.ainapppurchase.googlev3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the "unconsumed" journal: tokens whose consume has not been confirmed by the store yet.
 */
public class AInAppPurchaseOpenHelper extends SQLiteOpenHelper
{
  public AInAppPurchaseOpenHelper(Context context)
  {
    // Version 1. onUpgrade does nothing, so raising the version alone leaves the table as it is.
    super(context, "ainapppurchase.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    // UNIQUE on token keeps each token in the journal once; a second insert of the same token
    // fails.
    db.execSQL("CREATE TABLE unconsumed (_id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT UNIQUE)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }
}
