/*
 * Turns a numeric dealer error code into the texts, button labels and background color of an error
 * dialog. A caller passes a code to setCode, which stores it and then fills each text field from
 * its own switch on that code: name, reason, comments, step-by-step content, hint, header and both
 * button labels. The getters return those stored values until the next setCode. Several texts are
 * HTML fragments with list items and image tags. getColor and isSetContinue read mCode directly
 * instead of a stored field, and codes with no case of their own in setName get their name from
 * SpinnerTypes.
 */
package com.caltalor.SpinnerApp;

import android.graphics.Color;

/**
 * Every field starts as code 0 or an empty string, so getters return empty text rather than null
 * before setCode is first called, and getColor then yields red.
 */
public class DealError {
    private int mCode = 0;
    private String mReason = "";
    private String mComments = "";
    private String mHint = "";
    private String mContent = "";
    private String mName = "";
    private String mContinueText = "";
    private String mBreakText = "";
    private String mHeader = "";

    /**
     * Set the error name params.
     */
    private void setName() {
        // Each case ends in a break and every branch, including the default, assigns mName, so the
        // order of the cases has no effect and no earlier name can survive a new code.
        switch (mCode) {
            case 99:
                mName = "Dealer is empty - please insert\u00A0a deck of cards";
                break;
            case 97:
                mName = "Cards in out boxes";
                break;
            case 96:
                mName = "First card eject error";
                break;
            case 95:
                mName = "Some card eject error";
                break;
            case 94:
                mName = "The lid was opened when dealing";
                break;
            case 93:
                mName = "There is a boxed card (face up)";
                break;
            case 92:
                mName = "Illegal card";
                break;
            case 90:
                mName = "Deck contains more than 52 cards";
                break;
            case 89:
                mName = "One or more card code did not comply with our requirements. Please try again\nIf repeated \u2013 click here for help";
                break;
            case 88:
                mName = "Failed to rotate core";
                break;
            case 78:
                mName = "Failed to lock core";
                break;
            case 76:
                mName = "Failed to rotate core in home position";
                break;
            case 75:
                mName = "Failed to eject cards from out boxes";
                break;
            case 71:
                mName = "Unknown card destination";
                break;
            case 67:
                mName = "Could not start some action";
                break;
            case 68:
                mName = "Failed to start reading a card";
                break;
            case 66:
                mName = "Extra cards";
                break;
            case 98:
                mName = "Deck contains less than 52 cards";
                break;
            default:
                // Any other code: name it from the spinner error table
                mName = SpinnerTypes.ErrorName((byte) mCode);
                break;
        }
    }

    /* The HTML header text */
    private void setHeader() {
        // Codes 99 and 97 share a shorter header without the contact request; these are also the
        // two codes that getColor shows in yellow.
        switch (mCode) {
            case 99:
            case 97:
                mHeader = "<b>Please remember that the number of eventual card read errors is" +
                        "    related to how the cards are inserted - Please always remember to" +
                        "    insert the cards with the narrow (short) end first." +
                        "    <br/><br/>" +
                        "    Please also notice that in almost every error situation it is" +
                        "    very easy to handle the error take the cards out from outboxes," +
                        "    get the cards out from the core, close the lid (on an empty dealer)" +
                        "    and wait for Info 99 to be shown, open the lid and first then insert" +
                        "    the cards again and close the lid.</b>";
                break;
            default:
                // Every code other than 99 and 97 gets this header, which adds a request to get in
                // touch if the error repeats before the shared advice on inserting cards.
                mHeader = "<b>    If you receive this error code several times please contact us at    info@dealer-support.example    <br/><br/>    Please remember that the number of eventual card read errors is    related to how the cards are inserted \u2013 Please always remember to    insert the cards with the narrow (short) end first    <br/><br/>    Please also notice that in almost every error situation it is very    easy to handle the error \u2013 take the cards out from outboxes, get the    cards out from the core, close the lid (on an empty dealer) and wait    for Info 99 to be shown, open the lid and first then insert the cards    again and close the lid</b>";
                break;
        }
    }

    /* Set the text of the positive button */
    private void setContinue() {
        // Both branches assign the same label, so every code currently gets "Ok" as the positive
        // button text.
        switch (mCode) {
            case 96:
            case 95:
                mContinueText = "Ok";
                break;
            default:
                mContinueText = "Ok";
                break;
        }
    }

    /* Set the text of the negative button */
    private void setBreak() {
        // Only the two eject errors, 96 and 95, get "Eject". These are the same codes for which
        // isSetContinue returns true, so callers can pair that check with this label.
        switch (mCode) {
            case 96:
            case 95:
                mBreakText = "Eject";
                break;
            default:
                mBreakText = "Cancel";
                break;
        }
    }

    /**
     * Set the values of mReason.
     * Explains, why the code was raised.
     */
    private void setReason() {
        // The reset is needed because setCode may run again on the same object and the default
        // case leaves the field alone; without it, code 94 followed by code 99 would still show
        // the lid reason.
        mReason ="";
        switch (mCode) {
            case 96:
                mReason = "First card eject error";
                break;
            case 95:
                mReason = "Some card eject error";
                break;
            case 94:
                mReason = "The lid was opened while dealing";
                break;
            case 93:
                mReason = "In the deck of cards there is a card with the wrong side up";
                break;
            case 92:
                // Unlike the plain reasons above, this value is an HTML list of three possible
                // causes, so the view that shows getReason must render HTML.
                mReason = "<ul><li>Wrong card - not a B+M coded card</li>"+
                        "<li>A B+M joker in the deck</li>" +
                        "<li>Dirt in the UV readers</li></ul>";
                break;
            case 89:
                mReason = "<ul><li>Two identical cards found in the deck</li>"+
                        "<li>Dirt in an UV reader result in a card\u2019s code is not been read"+
                        " properly and therefore seen as another card code \u2013 which have or will"+
                        " be dealt later and then result in an error code 89.</li>"+
                        "<li>Calibration of UV reader might be need as they result in a card\u2019s code"+
                        " is not been read properly and therefore seen as another card code \u2013 which"+
                        " have or will be dealt later and then result in an error code 89.</li></ul>";
                break;
            case 88:
                mReason = "Card not properly inserted. Remember insert narrow end of cards first";
                break;
            case 76:
                mReason = "<ul><li>The cards or the card deck were not inserted correctly \u2013 properly because the first hand\u2019s cards "+
                        " was inserted with an angle (instead of being inserted with narrow end first). Hereby the the first or second card"+
                        " can have been pushed slightly into card ejection area or;</li>"+
                        "<li>One of the cards have been deformed \u2013 please check.</li></ul>";
                break;
            case 75:
                mReason =  "One of sides blocks an ejection";
                break;
            default: //All others have no reason
                break;
        }
    }

    /**
     * Set the values of mContent.
     */
    private void setContent() {
        // There is no reset here, but every branch, including the default, assigns mContent, so a
        // value from an earlier code is always replaced.
        switch (mCode) {
            case 99:
                mContent = "<img src=\"img/spinner_open.png\"/><div>1. Open the lid</div>" +
                        "<img src=\"img/spinner_cards_open.png\"/><div>2. Insert cards</div>" +
                        "<img src=\"img/spinner_closed.png\"/><div>3. Close the lid</div>";
                break;
            case 97:
                mContent = "<img src=\"img/spinner_cards_closed.png\"/><div>1. Take all cards and close the lid</div>" +
                        "<img src=\"img/spinner_open.png\"/><div>2. Open the lid</div>"+
                        "<img src=\"img/spinner_cards_open.png\"/><div>3. Insert cards</div>" +
                        "<img src=\"img/spinner_closed.png\"/><div>4. Close the lid</div>";
                break;
            case 93:
                // Code 93 gets nine steps: re-inserting the turned card quickly, then a fallback
                // sequence for when the dealer has already ejected the cards.
                mContent =
                        "<img src=\"img/spinner_open.png\"/><div>1. Open the lid</div>" +
                        "<img src=\"img/spinner_cards_open.png\"/><div>2. Turn the bottom card and re-insert card deck correctly</div>" +
                        "<img src=\"img/spinner_closed.png\"/><div>3. Close the lid</div>" +
                        "<img src=\"img/spinner_closed.png\"/><div>4. If the cards are ejected (due to too long time showing the error) then follow the instructions below.</div>" +
                        "<img src=\"img/spinner_cards_open.png\"/><div>5. Remove all ejected cards </div>"+
                        "<img src=\"img/spinner_open.png\"/><div>6. Open the lid</div>"+
                        "<img src=\"img/spinner_closed.png\"/><div>7. Take all cards and close the lid</div>"+
                        "<img src=\"img/spinner_closed.png\"/><div>8. Wait for 99</div>" +
                        "<img src=\"img/spinner_cards_open.png\"/><div>9. When 99 is shown, open the lid and insert All cards and close the lid again </div>";
                break;
            default: //All others
                // All codes except 99, 97 and 93 share this seven-step recovery: empty the dealer,
                // wait for Info 99, then re-insert the deck.
                mContent =
                        "<img src=\"img/spinner_open.png\"/><div>1. Open the lid</div>" +
                        "<img src=\"img/spinner_cards_open.png\"/><div>2. Remove all cards</div>" +
                        "<img src=\"img/spinner_closed.png\"/><div>3. Close the lid</div>" +
                        "<img src=\"img/spinner_closed.png\"/><div>4. Wait for Info 99.</div>" +
                        "<img src=\"img/spinner_open.png\"/><div>5. Open the lid</div>"+
                        "<img src=\"img/spinner_cards_open.png\"/><div>6. Please check the cards and re-insert card deck correctly</div>"+
                        "<img src=\"img/spinner_closed.png\"/><div>7. Close the lid</div>";
                break;
        }
    }

    /**
     * Set the values of mHint.
     * Short hints to help you solve the problem.
     */
    private void setHint() {
        // Only code 99 sets a hint, so after the reset hasHint is true only for 99 and returns
        // false for every other code.
        mHint = "";
        switch (mCode) {
            case 99:
                mHint = "Insert 5, 7, Jack and Queen of Hearts as the first 4 cards when playing" +
                        " first and second board of a game \u2013 or when required - to calibrate" +
                        " the dealer specific to the two deck of cards used";
                break;
            case 97:
                break;
            default:
                break;
        }
    }

    /**
     * Set the values of mComments.
     */
    private void setComments() {
        // Code 97 leaves this empty, while the default and each other case assign text, so
        // hasComments is false only for code 97.
        mComments = "";
        switch (mCode) {
            case 99:
                mComments = "No cards is present - please insert a deck of cards";
                break;
            case 97:
                break;
            case 89:
                mComments = "If this error is repeated first try to check if any dirt in UV readers."+
                        " Blow gently to remote. Try dealing again with another deck of cards. The dealer might"+
                        " need a calibration \u2013 please contact us for instructions. The card by card information will be lost";
                break;
            case 96:
                mComments = "First card eject error";
                break;
            case 95:
                mComments = "Some card eject error";
                break;
            case 76:
                mComments = "<ul><li>Please notice if the core is centered correctly.</li>" +
                        "<li>Please notice if the card is angled.</li><li>The card by card information will be lost</li></ul>";
                break;
            case 94:
                mComments = "When you open the lid you need to wait for the dealer to know the lid is opened \u2013"+
                        " and you might have to open and close the lid twice to start an action \u2013 "+
                        "for example to turn the center core into correct place / for you to be able to "+
                        "take the cards out.<br>Notice card by card history will not be recorded for this board";
                break;
            case 93:
                mComments = "<ul><li>Please notice it is possible to open the lid and close it fast"+
                        " again without any disturbing the game.</li><li>The features also means if "+
                        "you want to open the lid you need to wait for the dealer to know the lid "+
                        "is opened \u2013 and you might have to open and close the lid twice to start"+
                        " an action \u2013 for example to turn the center core into correct place.</li>"+
                        "<li>Notice card by card history will not be recorded for this board unless you"+
                        " can make the turn of the boxed card so fast cards are not ejected</li></ul>";
                break;
            case 92:
                // This value mixes list items with a line break and an image tag inside the list,
                // so it also relies on an HTML-capable view.
                mComments = "<ul><li>Wrong card or inappropriate card code been read either due to dirt in a UV reader or card code defect.</li>"+
                        "<li>You can check UV reader by looking here</li><br>"+
                        "<img src=\"img/uv.png\"/>"+
                        "<li>Please remember to remove jokers (3 per deck)</li>"+
                "</ul>";
                break;
            default:
                mComments = "The card by card information will be lost";
                break;
        }
    }

    /**
     * Set the value of mCode.
     *
     * @param code - The error-code indicating the particular error
     */
    public void setCode(final int code) {
        // The code must be stored before the setters run, because each one switches on mCode.
        // Apart from that, the order of the calls does not matter, since each setter writes only
        // its own field.
        mCode = code;
        setReason();
        setComments();
        setContent();
        setHint();
        setName();
        setBreak();
        setContinue();
        setHeader();
    }

    /**
     * Check, if the code is one of the eject errors.
     *
     * @return True for the error codes 95 and 96.
     */
    public boolean isSetContinue() {
        // The result depends only on the stored code, so it reflects the last setCode call. With
        // the default code 0 it returns false.
        return (mCode == 96) || (mCode == 95);
    }

    /**
     * The error-code that caused this event.
     *
     * @return Error-code
     */
    public int getCode() {
        return mCode;
    }

    /** Any Comments */
    public boolean hasComments() {
        // An empty string counts as no comments; the reset in setComments makes this false for
        // code 97 and after any fresh object is created.
        return (mComments!=null) && (!mComments.isEmpty());
    }

    /** Any Hint */
    public boolean hasHint() {
        // After setCode this is true only for code 99, the one case in setHint that assigns text.
        return (mHint!=null) && (!mHint.isEmpty());
    }

    /** Any Reason */
    public boolean hasReason() {
        // True only for codes 96, 95, 94, 93, 92, 89, 88, 76 and 75, the cases in setReason that
        // assign text. Every other code keeps the empty string from the reset.
        return (mReason!=null) && (!mReason.isEmpty());
    }

    /** The Reason */
    public String getReason() {
        return mReason;
    }

    /** The Content */
    public String getContent() {
        return mContent;
    }

    /** The Comments */
    public String getComments() {
        return mComments;
    }

    /** The Hint */
    public String getHint() {
        return mHint;
    }

    /** The Error Name. */
    public String getName() {
        return mName;
    }

    /** The Break Text. */
    public String getBreakText() {
        return mBreakText;
    }

    /** The Continue Text. */
    public String getContinueText() {
        return mContinueText;
    }

    /** The Header Text. */
    public String getHeader() {
        return mHeader;
    }

    /** The Background Color. */
    public int getColor() { /* Default red */
        // The default is fully opaque red with the red channel at 0xCC (204) and no green or blue.
        // It is used for every code without its own case, including the initial code 0.
        int color = Color.argb(255, 0xCC, 0, 0);
        switch (mCode) {
            // Codes 97 and 99 switch to opaque yellow, with red and green both 0xEE (238) and blue
            // 0. The fall-through from 97 into 99 makes the two codes share one assignment.
            case 97:
            case 99:
                /* Yellow */
                color = Color.argb(255, 0xEE, 0xEE, 0);
                break;
            default: /* All others -> Red */
                break;
        }
        return color;
    }
}
