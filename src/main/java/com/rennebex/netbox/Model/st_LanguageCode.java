/*
 * Lists the two language codes; their ordinals match the trailing comments.
 */
package com.rennebex.netbox.Model;

public enum st_LanguageCode {

            English,        //0
            SimpleChinese,   //1
}
