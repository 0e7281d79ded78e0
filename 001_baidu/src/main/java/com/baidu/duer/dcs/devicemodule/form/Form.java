/*
 * Builds form interaction events for player-style controls. Each static factory puts the caller's
 * token and a fixed control name into a payload, adding a selected value for radio buttons. It
 * then wraps that payload in an event under the form namespace with a message id header. There are
 * two kinds of event: ButtonClicked carries a token and a name, and RadioButtonClicked also
 * carries a selected value. Both payloads are Parcelable. They write the base Payload fields first
 * and then their own strings, and their Parcel constructors read these back in the same order.
 */
package com.baidu.duer.dcs.devicemodule.form;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.MessageIdHeader;
import com.baidu.duer.dcs.util.message.Payload;

public final class Form {

    /**
     * Shared by both event kinds, so every event built here has the same header namespace.
     */
    public static final String NAMESPACE = "ai.dueros.device_interface.form";

    public static final class RadioButtonClickedEvent extends Event {

        private static final String NAME = "RadioButtonClicked";

        public RadioButtonClickedEvent(@NonNull RadioButtonClickedPayload payload) {
            // Uses a message id header, so these events carry no dialog request id.
            super(new MessageIdHeader(NAMESPACE, NAME), payload);
        }

    }

    public static final class RadioButtonClickedPayload extends Payload {
        /**
         * All three fields are final and set once. For example, repeatOneButtonClicked gives name
         * REPEAT and selectedValue REPEAT_ONE.
         */
        public final String token;
        public final String name;
        public final String selectedValue;

        /**
         * Package-private, so outside this package a payload is built only through the factories
         * below or from a Parcel.
         */
        RadioButtonClickedPayload(@NonNull String token,
                                  @NonNull String name,
                                  @NonNull String selectedValue) {
            this.token = token;
            this.name = name;
            this.selectedValue = selectedValue;
        }

        protected RadioButtonClickedPayload(Parcel in) {
            // super(in) must run first so the base Payload fields are consumed before token, name
            // and selectedValue. If the read order differs from writeToParcel, the fields shift.
            super(in);
            token = in.readString();
            name = in.readString();
            selectedValue = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order mirrors the Parcel constructor: base fields, then token, name and
            // selectedValue.
            super.writeToParcel(dest, flags);
            dest.writeString(token);
            dest.writeString(name);
            dest.writeString(selectedValue);
        }

        @Override
        public int describeContents() {
            // Returns 0 because the payload holds only strings, with no file descriptors.
            return 0;
        }

        /**
         * Android uses CREATOR to rebuild payloads from a Parcel; newArray only allocates an empty
         * array of the requested size.
         */
        public static final Parcelable.Creator<RadioButtonClickedPayload> CREATOR = new Parcelable.Creator<RadioButtonClickedPayload>() {
            @Override
            public RadioButtonClickedPayload createFromParcel(Parcel in) {
                return new RadioButtonClickedPayload(in);
            }

            @Override
            public RadioButtonClickedPayload[] newArray(int size) {
                return new RadioButtonClickedPayload[size];
            }
        };
    }

    public static final class ButtonClickedEvent extends Event {

        private static final String NAME = "ButtonClicked";

        /**
         * Package-private, unlike the radio event's constructor, so outside code gets a
         * ButtonClickedEvent only from the factories.
         */
        ButtonClickedEvent(@NonNull ButtonClickedPayload payload) {
            super(new MessageIdHeader(NAMESPACE, NAME), payload);
        }

    }

    public static final class ButtonClickedPayload extends Payload {

        public final String token;
        public final String name;

        ButtonClickedPayload(@NonNull String token, @NonNull String name) {
            this.token = token;
            this.name = name;
        }

        protected ButtonClickedPayload(Parcel in) {
            // Same order rule as the radio payload: base fields, then token and name.
            super(in);
            token = in.readString();
            name = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must stay in step with the Parcel constructor above, which reads token and then
            // name.
            super.writeToParcel(dest, flags);
            dest.writeString(token);
            dest.writeString(name);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<ButtonClickedPayload> CREATOR = new Parcelable.Creator<ButtonClickedPayload>() {
            @Override
            public ButtonClickedPayload createFromParcel(Parcel in) {
                return new ButtonClickedPayload(in);
            }

            @Override
            public ButtonClickedPayload[] newArray(int size) {
                return new ButtonClickedPayload[size];
            }
        };

    }

    /**
     * For example, favoriteButtonClicked("t1") returns a ButtonClicked event whose payload has
     * token "t1" and name "FAVORITE".
     */
    public static @NonNull ButtonClickedEvent favoriteButtonClicked(@NonNull String token) {
        final ButtonClickedPayload payload = new ButtonClickedPayload(token, "FAVORITE");
        return new ButtonClickedEvent(payload);
    }

    public static @NonNull ButtonClickedEvent previousButtonClicked(@NonNull String token) {
        final ButtonClickedPayload payload = new ButtonClickedPayload(token, "PREVIOUS");
        return new ButtonClickedEvent(payload);
    }

    public static @NonNull ButtonClickedEvent nextButtonClicked(@NonNull String token) {
        final ButtonClickedPayload payload = new ButtonClickedPayload(token, "NEXT");
        return new ButtonClickedEvent(payload);
    }

    public static @NonNull ButtonClickedEvent playPauseButtonClicked(@NonNull String token) {
        final ButtonClickedPayload payload = new ButtonClickedPayload(token, "PLAY_PAUSE");
        return new ButtonClickedEvent(payload);
    }

    public static @NonNull ButtonClickedEvent lyricButtonClicked(@NonNull String token) {
        final ButtonClickedPayload payload = new ButtonClickedPayload(token, "LYRIC");
        return new ButtonClickedEvent(payload);
    }

    /**
     * The name sent is SHOW_PLAYLIST, which differs from the method name.
     */
    public static @NonNull ButtonClickedEvent playlistButtonClicked(@NonNull String token) {
        final ButtonClickedPayload payload = new ButtonClickedPayload(token, "SHOW_PLAYLIST");
        return new ButtonClickedEvent(payload);
    }

    /**
     * The name sent is SHOW_FAVORITE_LIST.
     */
    public static @NonNull ButtonClickedEvent favoritelistButtonClicked(@NonNull String token) {
        final ButtonClickedPayload payload = new ButtonClickedPayload(token, "SHOW_FAVORITE_LIST");
        return new ButtonClickedEvent(payload);
    }

    public static @NonNull ButtonClickedEvent subscribeButtonClicked(@NonNull String token) {
        final ButtonClickedPayload payload = new ButtonClickedPayload(token, "SUBSCRIBE");
        return new ButtonClickedEvent(payload);
    }

    public static @NonNull ButtonClickedEvent recommendButtonClicked(@NonNull String token) {
        final ButtonClickedPayload payload = new ButtonClickedPayload(token, "RECOMMEND");
        return new ButtonClickedEvent(payload);
    }

    /**
     * Sent as a radio event: name REPEAT with selectedValue REPEAT_ONE, so both repeat modes share
     * one control group.
     */
    public static @NonNull RadioButtonClickedEvent repeatOneButtonClicked(@NonNull String token) {
        final RadioButtonClickedPayload payload = new RadioButtonClickedPayload(token, "REPEAT", "REPEAT_ONE");
        return new RadioButtonClickedEvent(payload);
    }

    /**
     * Uses the same REPEAT group as repeatOneButtonClicked, with selectedValue REPEAT_ALL.
     */
    public static @NonNull RadioButtonClickedEvent repeatAllButtonClicked(@NonNull String token, String status) {
        final RadioButtonClickedPayload payload = new RadioButtonClickedPayload(token, "REPEAT", "REPEAT_ALL");
        return new RadioButtonClickedEvent(payload);
    }

    /**
     * Shuffle goes out as a plain ButtonClicked event named SHUFFLE, not as a value in the REPEAT
     * radio group.
     */
    public static @NonNull ButtonClickedEvent repeatShuffleButtonClicked(@NonNull String token) {
        final ButtonClickedPayload payload = new ButtonClickedPayload(token, "SHUFFLE");
        return new ButtonClickedEvent(payload);
    }


}
