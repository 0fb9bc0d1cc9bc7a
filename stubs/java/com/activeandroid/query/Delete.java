// Small working replacement for ActiveAndroid's query.Delete: starts "DELETE FROM <table> ..." chains.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
