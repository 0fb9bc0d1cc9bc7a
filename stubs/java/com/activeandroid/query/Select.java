// Small working replacement for ActiveAndroid's query.Select: starts "SELECT <table>.* FROM <table> ..." chains.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
