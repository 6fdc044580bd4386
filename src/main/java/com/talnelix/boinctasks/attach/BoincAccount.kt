/*
 * Builds the XML requests for an account lookup and turns the reply into an AccountResult.
 * getLookupString makes the lookup request and getLookupPollString the follow-up poll.
 * processLookupPoll runs parseLookupPoll, which resets and fills the four private fields, and then
 * copies them into the result, so each result reflects only the latest reply.
 */
package com.talnelix.boinctasks.attach

import com.talnelix.boinctasks.boinc.common.XmlBoinc
import com.talnelix.boinctasks.helper.xLog

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

import java.io.StringReader

import okio.ByteString.Companion.encodeUtf8

class BoincAccount {

    // <authenticator>Authentication for ...</authenticator>
    // or:
    // <error>
    // <error_num>-206</error_num>
    // <error_msg>Invalid email address</error_msg>
    // </error>


    private var mbError = false
    /**
     * The text "null" means no error_num was seen; processLookupPoll turns it into 0.
     */
    private var mErrorNr = "null"
    private var mErrorText = ""
    private var mAuthenticator = ""

    fun getLookupString(url: String, email: String, password: String): String {

        val merged = password + email
        val string = merged.encodeUtf8().md5().hex()

        var sRequest =  "<lookup_account>\n"
        sRequest += "<url>$url</url>\n"
        sRequest += "<email_addr>${email}</email_addr>\n"
        sRequest += "<passwd_hash>${string}</passwd_hash>\n"
        sRequest += "</lookup_account>\n"

        return sRequest
    }

    fun processLookupPoll(msg: String): AccountResult {
        var accountResult = AccountResult()
        parseLookupPoll(msg)
        // A missing or non-numeric error number becomes 0; for <error_num>-206</error_num> the
        // result is -206.
        val errorNr: Int = if (mErrorNr != "null") {
            try {
                Integer.parseInt(mErrorNr)
            } catch (ex: NumberFormatException) {
                0
            }
        } else {
            0
        }
        accountResult.error = errorNr
        accountResult.txt = mErrorText
        accountResult.bError = mbError
        accountResult.authenticator = mAuthenticator
        return accountResult
    }

    private fun parseLookupPoll(xmlIn: String) {
        var xmlIn = XmlBoinc().validXml(xmlIn)
        xmlIn = xmlIn.replace("?","question")
        var startAccounts = false
        val parserFactory: XmlPullParserFactory
        val parser: XmlPullParser
        var character = ""
        var name: String?
        mErrorNr = "null"
        mErrorText = "Unknown"
        mAuthenticator = ""
        mbError = false
        try {
            parserFactory = XmlPullParserFactory.newInstance()
            parserFactory.isNamespaceAware = true
            parser = parserFactory.newPullParser()
            parser.setInput(StringReader(xmlIn))
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                name = parser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // decapitalize lowercases only the first character, so a tag name matches
                        // whether its first letter is upper or lower case.
                        when(name!!.decapitalize()){
                            "account_out" -> {
                                startAccounts = true
                            }
                            "error" -> {
                                // An error element sets bError and, like account_out, enables
                                // collecting values at closing tags.
                                mbError = true
                                startAccounts = true
                            }
                        }
                    }
                    XmlPullParser.TEXT -> {
                        // Keeps the latest text, first letter lowercased, for the next closing
                        // tag; "Invalid email address" is stored as "invalid email address".
                        character = parser.text
                        character = character.decapitalize()
                    }
                    XmlPullParser.END_TAG -> {
                        // A closing tag reached before any account_out or error opening tag ends
                        // parsing and leaves the reset defaults.
                        if(!startAccounts){
                            return
                        }
                        when(name!!.decapitalize()){
                            "error_msg" -> {
                                mErrorText = character
                            }
                            "error_num" -> {
                                mErrorNr = character
                            }
                            "authenticator" -> {
                                mAuthenticator = character
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            // On a parse error the fields keep whatever was set before the failure.
            xLog.v("BoincAccount:parseLookupPoll:$e")
        }
        return
    }


    fun getLookupPollString(): String {
        return "<lookup_account_poll/>\n"
    }
}
