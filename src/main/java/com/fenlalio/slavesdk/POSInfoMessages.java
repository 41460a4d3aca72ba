/*
 * Turns a terminal report, given as a command id, a stage number and a message id, into a
 * localized status text and a numeric status code. The message id alone is checked first to set a
 * default result. A second chain, keyed on command id and then stage, can then overwrite that
 * result with a text for that command. The text comes from string resources through POSHandler's
 * context. The result goes back as a new StatusMessageModel, and if nothing matches the text is
 * empty and the status is 0.
 */
package com.fenlalio.slavesdk;

class POSInfoMessages {

    /**
     * Both chains only assign to the two locals, so the last match wins and there is no early
     * return. The command-specific chain therefore takes precedence over the generic one.
     */
    public static StatusMessageModel getMessage(int commandId, int stageNumber, int messageId) {

        // These defaults survive when no branch matches. For example, commandId 3, stage 2,
        // messageId 8 returns an empty message with status 0, the same status the generic success
        // case gives.
        int infoStatusId = 0;
        String infoMessage = "";

        // This chain ignores commandId, and only the stage-5 success test looks at the stage.
        // Message ids it handles that no command branch tests keep this result. For example,
        // messageId 13 at purchase stage 3 stays "user cancelled" with status 2.
        if (messageId == 29) {
            infoMessage = POSHandler.getContext().getString(R.string.no_update_found);
            infoStatusId = 6;
        } else if (messageId == 25) {
            infoMessage = POSHandler.getContext().getString(R.string.activation_required);
            infoStatusId = 10;
        } else if (messageId == 34) {
            infoMessage = POSHandler.getContext().getString(R.string.optional_update_found);
            infoStatusId = 8;
        } else if (messageId == 26) {
            infoMessage = POSHandler.getContext().getString(R.string.mandatory_update_found);
            infoStatusId = 7;
        } else if (messageId == 13) {
            infoMessage = POSHandler.getContext().getString(R.string.user_cancel_the_operation);
            infoStatusId = 2;
        } else if (stageNumber == 5 && messageId == 0) {
            infoMessage = POSHandler.getContext().getString(R.string.operation_completed_successfully);
            infoStatusId = 0;
        } else if (messageId == 1) {
            infoMessage = POSHandler.getContext().getString(R.string.terminal_is_busy);
            infoStatusId = 4;
        } else if (messageId == 38) {
            infoMessage = POSHandler.getContext().getString(R.string.unsupported_sdk_version);
            infoStatusId = 5;
        } else if (messageId == 36) {
            infoMessage = POSHandler.getContext().getString(R.string.deactivation_not_completed);
            infoStatusId = 12;

        } else if (messageId == 2 || messageId == 3 || messageId == 4 || messageId == 15) {
            infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
            infoStatusId = 3;
        }
        // deactivation
        if (commandId == 5) {

            if (stageNumber == 1) {
                if (messageId == 0) {
                    infoMessage = POSHandler.getContext().getString(R.string.wait_deactivation_required);
                    infoStatusId = 18;
                }
            } else if (stageNumber == 4) {

                // Status 11 is shared by every "processing" text, here and in the activation,
                // purchase and refund branches.
                if (messageId == 0) {
                    infoMessage = POSHandler.getContext().getString(R.string.deactivation_processing);
                    infoStatusId = 11;
                } else if (messageId == 14) {
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                    infoStatusId = 3;
                }
            } else if (stageNumber == 5) {
                // Deactivation success is 32 while activation success is 31. Callers can tell the
                // two apart by code alone.
                if (messageId == 0) {
                    infoMessage = POSHandler.getContext().getString(R.string.deactivation_completed_successfully);
                    infoStatusId = 32;
                } else if (messageId == 35) {
                    // messageId 35 means a wrong code in both branches, but gives 16 under
                    // deactivation and 15 under activation. Under other commands it matches
                    // nothing and yields an empty text.
                    infoMessage = POSHandler.getContext().getString(R.string.wrong_deactivation_code);
                    infoStatusId = 16;
                } else if (messageId == 33) {
                    infoMessage = POSHandler.getContext().getString(R.string.deactivation_completed_unsuccessfully);
                    infoStatusId = 12;
                } else if (messageId == 14) {
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                    infoStatusId = 3;
                }
            }
        // activation
        } else if (commandId == 4) {

            // Activation uses the same stage layout as deactivation: stage 1 waits, stage 4
            // processes, stage 5 reports the outcome.
            if (stageNumber == 1) {
                if (messageId == 0) {
                    infoMessage = POSHandler.getContext().getString(R.string.wait_activation_required);
                    infoStatusId = 17;
                }
            } else if (stageNumber == 4) {

                if (messageId == 0) {
                    infoMessage = POSHandler.getContext().getString(R.string.activation_processing);
                    infoStatusId = 11;
                } else if (messageId == 14) {
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                    infoStatusId = 3;
                }
            } else if (stageNumber == 5) {
                if (messageId == 0) {
                    infoMessage = POSHandler.getContext().getString(R.string.activation_completed_successfully);
                    infoStatusId = 31;
                } else if (messageId == 28) {
                    infoMessage = POSHandler.getContext().getString(R.string.activation_completed_unsuccessfully);
                    infoStatusId = 14;
                } else if (messageId == 27) {
                    infoMessage = POSHandler.getContext().getString(R.string.activation_not_required);
                    infoStatusId = 13;
                } else if (messageId == 35) {
                    infoMessage = POSHandler.getContext().getString(R.string.wrong_activation_code);
                    infoStatusId = 15;
                } else if (messageId == 14) {
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                    infoStatusId = 3;
                }
            }
        // purchase
        } else if (commandId == 1) {

            // In the purchase and refund branches, stage 1 is user interaction, stage 2 card
            // reading, stage 3 PIN handling, and stages 4 and 5 the outcome. Stage 1 reports
            // status 1 in both, with a different text.
            if (stageNumber == 1) {
                if (messageId == 0)
                {
                    infoMessage = POSHandler.getContext().getString(R.string.pending_user_interaction_purchase);
                    infoStatusId = 1;
                }
            } else if (stageNumber == 2) {

                // messageId 14 maps to status 3 under every command except print. The text is
                // "operation not permitted" for purchase and refund, and "internal error"
                // elsewhere.
                if (messageId == 14) {
                    infoMessage = POSHandler.getContext().getString(R.string.operation_not_permitted);
                    infoStatusId = 3;
                }
                else if (messageId == 7) {
                    infoMessage = POSHandler.getContext().getString(R.string.card_chip_error);
                    infoStatusId = 26;
                } else if (messageId == 6) {
                    infoMessage = POSHandler.getContext().getString(R.string.card_not_supported);
                    infoStatusId = 25;
                } else if (messageId == 5) {
                    infoMessage = POSHandler.getContext().getString(R.string.no_card_found);
                    infoStatusId = 24;
                }
            } else if (stageNumber == 3) {

                // PIN results map to 27–29, and a plain messageId 0 at this stage means processing
                // (11).
                if (messageId == 11) {
                    infoMessage = POSHandler.getContext().getString(R.string.pin_check_online);
                    infoStatusId = 29;
                } else if (messageId == 10) {
                    infoMessage = POSHandler.getContext().getString(R.string.maximum_pin_tries_reached);
                    infoStatusId = 28;
                } else if (messageId == 9) {
                    infoMessage = POSHandler.getContext().getString(R.string.invalid_pin);
                    infoStatusId = 27;
                } else if (messageId == 0) {
                    infoMessage = POSHandler.getContext().getString(R.string.processing);
                    infoStatusId = 11;
                }
            } else if (stageNumber == 4) {

                if (messageId == 14) {
                    infoMessage = POSHandler.getContext().getString(R.string.operation_not_permitted);
                    infoStatusId = 3;
                }
            } else if (stageNumber == 5) {
                // The no-paper case gives status 22, the same number as the message id.
                if (messageId == 0) {
                    infoMessage = POSHandler.getContext().getString(R.string.purchase_completed_successfully);
                    infoStatusId = 34;
                } else if (messageId == 22) {
                    infoMessage = POSHandler.getContext().getString(R.string.no_printer_paper);
                    infoStatusId = 22;
                } else if (messageId == 14) {
                    infoMessage = POSHandler.getContext().getString(R.string.operation_not_permitted);
                    infoStatusId = 3;
                }
            }
        // update
        } else if (commandId == 6) {
            // Any messageId at update stage 1 gives "update processing" with status 9. This
            // replaces generic results too, such as messageId 29 "no update found".
            if (stageNumber == 1) {
                infoMessage = POSHandler.getContext().getString(R.string.update_processing);
                infoStatusId = 9;
            } else if (stageNumber == 4) {

                if (messageId == 14) {
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                    infoStatusId = 3;
                }
            } else if (stageNumber == 5) {
                if (messageId == 0) {
                    infoMessage = POSHandler.getContext().getString(R.string.update_completed_successfully);
                    infoStatusId = 33;
                } else if (messageId == 14) {
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                    infoStatusId = 3;
                } else if (messageId == 30) {
                    infoMessage = POSHandler.getContext().getString(R.string.update_completed_unsuccessfully);
                    infoStatusId = 19;
                }
            }
        // refund
        } else if (commandId == 2) {

            // Refund mirrors purchase stage for stage. It differs only in the stage-1 text and in
            // stage-5 success, which is status 35.
            if (stageNumber == 1) {
                if (messageId == 0) {
                    infoMessage = POSHandler.getContext().getString(R.string.pending_user_interaction_refund);
                    infoStatusId = 1;
                }
            } else if (stageNumber == 2) {

                if (messageId == 14) {
                    infoMessage = POSHandler.getContext().getString(R.string.operation_not_permitted);
                    infoStatusId = 3;
                } else if (messageId == 7) {
                    infoMessage = POSHandler.getContext().getString(R.string.card_chip_error);
                    infoStatusId = 26;
                } else if (messageId == 6) {
                    infoMessage = POSHandler.getContext().getString(R.string.card_not_supported);
                    infoStatusId = 25;
                } else if (messageId == 5) {
                    infoMessage = POSHandler.getContext().getString(R.string.no_card_found);
                    infoStatusId = 24;
                }
            } else if (stageNumber == 3) {

                if (messageId == 11) {
                    infoMessage = POSHandler.getContext().getString(R.string.pin_check_online);
                    infoStatusId = 29;
                } else if (messageId == 10) {
                    infoMessage = POSHandler.getContext().getString(R.string.maximum_pin_tries_reached);
                    infoStatusId = 28;
                } else if (messageId == 9) {
                    infoMessage = POSHandler.getContext().getString(R.string.invalid_pin);
                    infoStatusId = 27;
                } else if (messageId == 0) {
                    infoMessage = POSHandler.getContext().getString(R.string.processing);
                    infoStatusId = 11;
                }
            } else if (stageNumber == 4) {

                if (messageId == 14) {
                    infoMessage = POSHandler.getContext().getString(R.string.operation_not_permitted);
                    infoStatusId = 3;
                }
            } else if (stageNumber == 5) {
                if (messageId == 0) {
                    infoMessage = POSHandler.getContext().getString(R.string.refund_completed_successfully);
                    infoStatusId = 35;
                } else if (messageId == 22) {
                    infoMessage = POSHandler.getContext().getString(R.string.no_printer_paper);
                    infoStatusId = 22;
                } else if (messageId == 14) {
                    infoMessage = POSHandler.getContext().getString(R.string.operation_not_permitted);
                    infoStatusId = 3;
                }
            }
        // reprint
        } else if (commandId == 7) {

            // Reprint handles only stages 1 and 5, and success can already be reported at stage 1
            // with 37. At stages 2 to 4 the generic result stands.
            if (stageNumber == 1) {
                if (messageId == 21) {
                    infoMessage = POSHandler.getContext().getString(R.string.terminal_dosnt_have_printer);
                    infoStatusId = 21;
                } else if (messageId == 0) {
                    infoMessage = POSHandler.getContext().getString(R.string.reprint_completed_successfully);
                    infoStatusId = 37;
                } else if (messageId == 14) {
                    infoMessage = POSHandler.getContext().getString(R.string.internal_error_occurred);
                    infoStatusId = 3;
                } else if (messageId == 17) {
                    // No transaction to reprint gives status 20.
                    infoMessage = POSHandler.getContext().getString(R.string.no_transaction_for_reprint);
                    infoStatusId = 20;
                } else if (messageId == 22) {
                    infoMessage = POSHandler.getContext().getString(R.string.no_printer_paper);
                    infoStatusId = 22;
                }
            } else if (stageNumber == 5) {
                if (messageId == 0) {
                    infoMessage = POSHandler.getContext().getString(R.string.reprint_completed_successfully);
                    infoStatusId = 37;
                } else if (messageId == 21) {
                    infoMessage = POSHandler.getContext().getString(R.string.terminal_dosnt_have_printer);
                    infoStatusId = 21;
                }
            }

        // print
        }  else if (commandId == 8) {

            // Print mirrors reprint's printer and paper cases, adds format (23 → 40) and
            // logo-index (24 → 41) errors, and reports success as 42.
            if (stageNumber == 1) {
                if (messageId == 21) {
                    infoMessage = POSHandler.getContext().getString(R.string.terminal_dosnt_have_printer);
                    infoStatusId = 21;
                } else if (messageId == 0) {
                    infoMessage = POSHandler.getContext().getString(R.string.print_completed_successfully);
                    infoStatusId = 42;
                } else if (messageId == 22) {
                    infoMessage = POSHandler.getContext().getString(R.string.no_printer_paper);
                    infoStatusId = 22;
                } else if (messageId == 23) {
                    infoMessage = POSHandler.getContext().getString(R.string.print_data_format_incorrect);
                    infoStatusId = 40;
                } else if (messageId == 24) {
                    infoMessage = POSHandler.getContext().getString(R.string.logo_index_incorrect);
                    infoStatusId = 41;
                }
            }else if (stageNumber == 5) {
                if (messageId == 0) {
                    infoMessage = POSHandler.getContext().getString(R.string.print_completed_successfully);
                    infoStatusId = 42;
                } else if (messageId == 21) {
                    infoMessage = POSHandler.getContext().getString(R.string.terminal_dosnt_have_printer);
                    infoStatusId = 21;
                }
            }
        }

        // A new model is built on every call, so each caller gets its own result object.
        StatusMessageModel returnedModel = new StatusMessageModel();
        returnedModel.setInfoMessage(infoMessage);
        returnedModel.setInfoStatus(infoStatusId);

        return returnedModel;
    }
}
