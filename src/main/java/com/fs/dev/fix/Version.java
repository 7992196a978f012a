/*
 * Appends this class's name and revision entry to the definition and version text inherited from
 * the superclass.
 */
package com.fs.dev.fix;

import com.fs.dev.version.VersionAdapter;

public class Version extends VersionAdapter {

      public String fetchDefinition() {
          StringBuffer buffer = new StringBuffer();
          // Concatenating the Class object adds its toString form, "class com.fs.dev.fix.Version".
          buffer.append(Version.class + "\n");
          buffer.append("FS-20150210-100510 : Initialize version.\n");
          return super.fetchDefinition() + buffer.toString();
      }

      public String fetchVersion() {
          return super.fetchVersion() + Version.class + "=" +
                 "$Revision: FS-20150210-100510 $\n";
      }

}
