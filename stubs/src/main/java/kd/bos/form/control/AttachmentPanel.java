// Stand-in for the platform's class AttachmentPanel: the form control that shows a record's attachments.
package kd.bos.form.control;

public class AttachmentPanel extends Control {
}
