/*
 * Defines one check deciding whether an SQLException counts as a cancellation.
 */
package com.fs.dev.fix.util;

import java.sql.SQLException;

public interface CancelInterface {
    public boolean isCancel(SQLException ex);
}
