/*
 * Handles the custom user interaction namespace for the dialog client. It routes incoming
 * directives to registered listeners, reports a context payload when asked, and sends spoken-text
 * requests as events. handleDirective first notifies the single raw directive listener, then
 * dispatches by directive name to every listener in a copy-on-write list, so listeners can be
 * added or removed while a dispatch loop runs. The context payload is shared state: the update
 * method sets it, the clear method resets it, and clientContext reads it on each call.
 * supportPayload maps each handled directive to its payload class.
 */
package com.baidu.duer.dcs.devicemodule.custominteraction;

import com.baidu.duer.dcs.api.BaseDeviceModule;
import com.baidu.duer.dcs.api.IMessageSender;
import com.baidu.duer.dcs.devicemodule.custominteraction.message.ClickLinkPayload;
import com.baidu.duer.dcs.devicemodule.custominteraction.message.CustomClientContextPayload;
import com.baidu.duer.dcs.devicemodule.custominteraction.message.HandleUnknownUtterancePayload;
import com.baidu.duer.dcs.util.devicemodule.custominteraction.ApiConstants;
import com.baidu.duer.dcs.util.devicemodule.custominteraction.message.SpeakRequestedPayload;
import com.baidu.duer.dcs.util.dispatcher.DialogRequestIdHandler;
import com.baidu.duer.dcs.util.message.ClientContext;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.HandleDirectiveException;
import com.baidu.duer.dcs.util.message.Header;
import com.baidu.duer.dcs.util.message.Payload;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomUserInteractionDeviceModule extends BaseDeviceModule {
    /**
     * Single optional observer that receives every directive before the name-based dispatch; null
     * means no one is notified.
     */
    private IDirectiveListener directiveListener;
    /**
     * Copy-on-write, so each fire loop iterates a snapshot and does not fail if listeners are
     * added or removed during a callback.
     */
    private List<ICustomUserInteractionListener> customUserInteractionDirectiveListeners;
    /**
     * Supplies the active dialog request id that speakRequested puts in its event header.
     */
    private DialogRequestIdHandler dialogRequestIdHandler;
    /**
     * Payload reported by clientContext; null means a fresh default CustomClientContextPayload is
     * reported instead.
     */
    private Payload mCurContextPayload;

    public interface IDirectiveListener {
        void onDirective(Directive directive);
    }

    /*
    * 自定义交互指令回调接口
    * */
    public interface ICustomUserInteractionListener {
        void onClickLink(ClickLinkPayload payload);

        //没有命中技能
        void onHandleUnknownUtterance(HandleUnknownUtterancePayload payload);

    }

    /**
     * The listener list is created here, so add and remove work as soon as the module exists;
     * speakRequested needs dialogRequestIdHandler to be non-null.
     */
    public CustomUserInteractionDeviceModule(IMessageSender messageSender, DialogRequestIdHandler dialogRequestIdHandler) {
        super("ai.dueros.device_interface.extensions.custom_user_interaction", messageSender);
        this.dialogRequestIdHandler = dialogRequestIdHandler;
        customUserInteractionDirectiveListeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public ClientContext clientContext() {
        Header header = new Header("ai.dueros.device_interface.extensions.custom_user_interaction",
                ApiConstants.Events.InteractionState.NAME);
        // With nothing set, or after a clear, each call builds a new default payload: general
        // utterances enabled, no hyper utterances and an empty customData object.
        Payload curContextPayload = mCurContextPayload != null ? mCurContextPayload : new CustomClientContextPayload();
        return new ClientContext(header, curContextPayload);
    }

    @Override
    public void handleDirective(Directive directive) throws HandleDirectiveException {
        // Runs before the name check, so the raw listener also sees directives that this method
        // then rejects.
        fireOnDirective(directive);
        String name = directive.getName();
        if (ApiConstants.Directives.ClickLink.NAME.equals(name)) {
            // The cast depends on supportPayload having mapped this directive name to
            // ClickLinkPayload, so the parsed payload has that type.
            fireOnClickLink((ClickLinkPayload) directive.getPayload());
        } else if (ApiConstants.Directives.HandleUnknownUtterance.NAME.equals(name)) {
            fireOnHandleUnknownUtterance((HandleUnknownUtterancePayload) directive.getPayload());
        } else {
            // Any other directive name ends here with UNSUPPORTED_OPERATION, after the raw
            // listener has already been called.
            throw new HandleDirectiveException(HandleDirectiveException.ExceptionType.UNSUPPORTED_OPERATION,
                    "CustomUserInteractionDeviceModule cannot handle the directive");
        }
    }

    /**
     * The payload is kept by reference, so later changes to the passed object appear in later
     * clientContext results; passing null has the same effect as clearing.
     */
    public void updateCustomUserInteractionContextPayload(Payload payload) {
        mCurContextPayload = payload;
    }

    public void clearCustomUserInteractionContextPaylaod() {
        mCurContextPayload = null;
    }

    private void fireOnClickLink(ClickLinkPayload payload) {
        // An exception thrown by one listener stops this loop, so later listeners are skipped, and
        // it propagates out of handleDirective.
        for (ICustomUserInteractionListener listener : customUserInteractionDirectiveListeners) {
            if (listener != null) {
                listener.onClickLink(payload);
            }
        }
    }

    private void fireOnHandleUnknownUtterance(HandleUnknownUtterancePayload payload) {
        for (ICustomUserInteractionListener listener : customUserInteractionDirectiveListeners) {
            if (listener != null) {
                listener.onHandleUnknownUtterance(payload);
            }
        }
    }

    private void fireOnDirective(Directive directive) {
        if (directiveListener != null) {
            directiveListener.onDirective(directive);
        }
    }

    @Override
    public void release() {
        // Only the interaction listeners are dropped; a raw directive listener set through
        // setDirectiveListener stays in place.
        customUserInteractionDirectiveListeners.clear();
    }

    @Override
    public HashMap<String, Class<?>> supportPayload() {
        HashMap<String, Class<?>> hashMap = new HashMap<>();
        // Each key is the namespace string followed directly by the directive name, with no
        // separator.
        hashMap.put(getNameSpace() + ApiConstants.Directives.ClickLink.NAME, ClickLinkPayload.class);
        hashMap.put(getNameSpace() + ApiConstants.Directives.HandleUnknownUtterance.NAME, HandleUnknownUtterancePayload.class);
        return hashMap;
    }

    public void speakRequested(String query) {
        // A new active dialog request id is created on every call, so each query is sent under its
        // own id.
        String requestId = dialogRequestIdHandler.createActiveDialogRequestId();
        DialogRequestIdHeader header = new DialogRequestIdHeader("ai.dueros.device_interface.extensions.custom_user_interaction",
                ApiConstants.Events.SpeakRequested.NAME, requestId);
        SpeakRequestedPayload speakRequestedPayload = new SpeakRequestedPayload();
        speakRequestedPayload.setContent(query);
        sendCustomUserRequest(ApiConstants.Events.SpeakRequested.NAME, header, speakRequestedPayload);
    }

    private void sendCustomUserRequest(String requestName, Header header, Payload payload) {
        Event event = new Event(header, payload);
        messageSender.sendEvent(event, null);
    }

    /**
     * Null is ignored. Adding the same listener twice stores it twice, so it receives each
     * callback twice.
     */
    public void addCustomUserInteractionDirectiveListener(ICustomUserInteractionListener directiveListener) {
        if (directiveListener != null) {
            customUserInteractionDirectiveListeners.add(directiveListener);
        }
    }

    /**
     * Removes only the first matching entry, so a listener that was added twice stays registered
     * once.
     */
    public void removeCustomUserInteractionDirectiveListener(ICustomUserInteractionListener directiveListener) {
        if (directiveListener != null) {
            customUserInteractionDirectiveListeners.remove(directiveListener);
        }
    }

    /**
     * Replaces any earlier raw listener; passing null stops raw notifications.
     */
    public void setDirectiveListener(IDirectiveListener directiveListener) {
        this.directiveListener = directiveListener;
    }
}
