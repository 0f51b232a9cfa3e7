/*
 * Decodes a base64 attachment sent by the web layer and writes it into a new uniquely named cache
 * subdirectory. It then opens a share chooser with a FileProvider URI that grants read access. Any
 * failure rejects the call with the error message.
 */
package com.landatec.student;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

@CapacitorPlugin(name = "SupportFile")
public class SupportFilePlugin extends Plugin {
  @PluginMethod
  public void share(PluginCall call) {
    try {
      String encoded = call.getString("data", "");
      // The limit applies to the encoded text before decoding; 15 MiB of base64 characters decodes
      // to about 11.25 MiB.
      if (encoded.length() > 15 * 1024 * 1024) { call.reject("Attachment is too large"); return; }
      byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
      // Every character other than letters, digits, dot, underscore, space and hyphen becomes "_".
      // Example: "a/b.pdf" becomes "a_b.pdf". The name is then cut to 180 characters.
      String name = call.getString("name", "attachment").replaceAll("[^a-zA-Z0-9._ -]", "_");
      if (name.length() > 180) name = name.substring(0, 180);
      File directory = new File(getContext().getCacheDir(), "support-" + UUID.randomUUID());
      if (!directory.mkdir()) throw new IOException("Could not prepare attachment");
      File file = new File(directory, name);
      try (FileOutputStream stream = new FileOutputStream(file)) { stream.write(bytes); }
      // The authority must match a provider declared as the package name plus ".fileprovider".
      Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType(call.getString("mime", "application/octet-stream"));
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getActivity().startActivity(Intent.createChooser(intent, "Save or share attachment"));
      call.resolve();
    } catch (Exception error) {
      call.reject("Could not open attachment: " + error.getMessage());
    }
  }
}
