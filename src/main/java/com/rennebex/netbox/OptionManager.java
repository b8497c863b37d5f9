/*
 * Sends one fixed 85-byte request over a new TCP connection to port 11000 and turns the one-byte
 * reply code into a local broadcast. A 72-byte FRAMEHEAD and a 13-byte OPTTABLEINFO300 are
 * serialized separately and packed back to back. Output is shut down before reading, so the server
 * sees the end of the request.
 */
package com.rennebex.netbox;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.Model.FRAMEHEAD;
import com.rennebex.netbox.Model.OPTTABLEINFO300;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class OptionManager {

    static void activeOption( String ip, int length, String password ) {

        try {

            final int port = 11000; //服务器端口
            Socket socket = new Socket(ip, port);
            OutputStream os = socket.getOutputStream();

            FRAMEHEAD frame = new FRAMEHEAD();

            System.arraycopy( "V100".getBytes(), 0, frame.AppID, 0, "V100".getBytes().length );
            // Dlen of 13 matches the size of the option body copied in at offset 72 below.
            frame.Dlen = 13;
            frame.CType = (byte) 0x97;
            frame.Flag = 1;
            frame.ulChkSum = 0;

            OPTTABLEINFO300 optInfo = new OPTTABLEINFO300();

            optInfo.offset = length;
            // The copy is capped at szPwd's length, so a longer password is cut off rather than
            // overrunning the array.
            System.arraycopy( password.getBytes(), 0, optInfo.szPwd, 0, Math.min( password.length(), optInfo.szPwd.length ) );

            byte[] arr1 = new byte[85];

            // Requires frame.toBytes() to give at least 72 bytes and optInfo.toBytes() at least
            // 13, or arraycopy throws.
            System.arraycopy( frame.toBytes(), 0, arr1, 0, 72 );
            System.arraycopy( optInfo.toBytes(), 0, arr1, 72, 13 );

            os.write(arr1);
            socket.shutdownOutput();

            InputStream is = socket.getInputStream();

            byte[] b = new byte[73];
            int count = is.read(b);     //接收从服务端发回的数据，返回数据长度
            // Only one read is made; if fewer than 73 bytes arrive in it, no broadcast is sent.
            if( count == 73 ) {

                // The reply code is the first byte after the 72-byte header.
                byte cRetCode = b[72];

                // Codes other than 0x09 and 0x03 are only printed.
                if (cRetCode == (byte) 0x09) {

                    Intent it = new Intent( "eOptionPsswordInvalid" );
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(it);
                }
                else if( cRetCode == (byte) 0x03 ) {

                    Intent it = new Intent( "eOptionPsswordValid" );
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(it);
                }

                System.out.println("客户端接收到服务器回应的数据：" + cRetCode);
            }

            socket.shutdownInput();
            is.close();
            os.close();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
