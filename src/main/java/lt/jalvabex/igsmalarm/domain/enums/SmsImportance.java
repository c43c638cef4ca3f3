package lt.jalvabex.igsmalarm.domain.enums;

/**
 * Stored on Activities records. Incoming calls are saved as RESPONSE and outgoing calls as
 * REQUEST.
 */
public enum SmsImportance {
    ALARM,      //Important SMS with alarm message
    WARNING,    //Medium important SMS with warning message
    CONFIRMATION,    //Important SMS which confirm some operation.(Activate some module, send sms to gate)
    REQUEST,    //Medium important SMS requested to controller.
    RESPONSE,   //Most important SMS, controller response to some request.
}
