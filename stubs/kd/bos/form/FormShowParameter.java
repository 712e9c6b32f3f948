/*
 * Stand-in for the platform's FormShowParameter: the parameters a form is opened with; here a
 * type only.
 */
package kd.bos.form;

public class FormShowParameter {
}
