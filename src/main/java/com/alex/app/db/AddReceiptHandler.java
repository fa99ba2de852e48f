/*
 * Adds a new task to an existing trip, built from an address JSON. Only if storing the task
 * reports a positive count does it go on: it marks the task dirty, refreshes the trip status,
 * shifts the other tasks' sequences, and creates the matching task detail, package line, per-unit
 * package details and instruction detail, then queues a livestream event. Every child row carries
 * the task id and the trip number. The package details are tied to the package line by a random
 * entry number, and the instruction detail to the task detail by a random shipment number.
 */
package com.alex.app.db;

import android.content.Context;

import com.alex.app.db.structure.Field;
import com.alex.app.db.structure.InstructionsDetail;
import com.alex.app.db.structure.LiveStream;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.PackageLineDetail;
import com.alex.app.db.structure.Task;
import com.alex.app.db.structure.TaskDetail;
import com.alex.app.db.structure.Trip;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.utilities.UIUtils;

public class AddReceiptHandler {

    private final Context ctx;
    private final String tripNo;
    /**
     * Address record; addReceipt reads its packageUnits array and addressCode and embeds the whole
     * object in the new task.
     */
    private final SafeJSONObject address;

    public AddReceiptHandler(Context ctx, String tripNo, SafeJSONObject address) {
        this.ctx = ctx;
        this.tripNo = tripNo;
        this.address = address;
    }

    /**
     * Returns the id of the task built by Task.createNewTask even when storing it reports no rows;
     * in that case no dependent rows, dirty flags or livestream event are written.
     */
    public String addReceipt() {
        SafeJSONArray units = address.getJSONArray("packageUnits");
        Logger.debug("add receipt: units " + units);

        SafeJSONObject task_object = Task.createNewTask(tripNo);
        task_object.putSafeJSONObject("address", address);

        if (Task.addOrUpdate(ctx , task_object) > 0) {
            // insert into dirty data so to upload the task to the server
            Task.updateDirtyField(tripNo, task_object.getString("id") , "1");

            // The trip status comes from Task.getLowestTaskOfTrip, read after the new task is
            // stored so the new task is counted.
            String status = Task.getLowestTaskOfTrip(tripNo);
            Trip.updateTripStatus(tripNo, status);

            // update all lines' sequence
            SafeJSONArray tasks = Task.getTasksByTripNo(tripNo, true, null);
            if (tasks != null) {
                for (int i = 0; i < tasks.length(); i++) {
                    SafeJSONObject jsonObject = tasks.getJSONObject(i);

                    // Every task except the new one moves down one place, e.g. sequence 3 becomes
                    // 4; the ids are compared ignoring case.
                    if (!jsonObject.getString("id")
                            .equalsIgnoreCase(task_object.getString("id"))) {

                        String seq = String
                                .valueOf(jsonObject.getInt("sequence") + 1);
                        Task.updateField(tripNo, jsonObject.getString("id"),
                                "sequence", seq);
                    }
                }
            }

            // Random shipment number shared by the task detail, its dirty flag and the instruction
            // detail below, which is what links them.
            String shipment_no = UIUtils.getRandomString();

            // create task_details
            SafeJSONObject task_details_object = new SafeJSONObject();
            task_details_object.putString("taskDetailsId", "");
            task_details_object.putString("shipmentNo", shipment_no);
            task_details_object.putString("sequence", task_object.getString("sequence"));
            task_details_object.putString("status", "22");
            task_details_object.putString("task_id", task_object.getString("id"));
            task_details_object.putString("tripNo", tripNo);
            task_details_object.putString("created_at", Field.getDateTime());
            task_details_object.putString("updated_at", Field.getDateTime());
            // The dirty flag is set only when the write reports a positive count; the same guard
            // is used for the package line and for each package detail.
            if (TaskDetail.addOrUpdate(task_details_object) > 0) {
                TaskDetail.updateDirtyField(tripNo, task_object.getString("id"), shipment_no, "1");
            }
            // create package line
            SafeJSONObject packageLine = new SafeJSONObject();

            packageLine.put("tripNo", this.tripNo);
            packageLine.put("task_id", task_object.getString("id"));

            // Random entry number that each package detail below stores as packageLineEntryNo,
            // tying it to this line.
            String entryNo = UIUtils
                    .getRandomString();
            packageLine.putString("entryNo", entryNo);
            packageLine.putString("packageLinesId", "");
            packageLine.putString("receiptNo", "");
            packageLine.putString("created_at", Field.getDateTime());
            packageLine.putString("updated_at", Field.getDateTime());
            packageLine.putString("task_id", task_object.getString("id"));
            packageLine.putString("external", "0");
            packageLine.putString("settlementAddress", address.getString("addressCode"));

            if(PackageLine.addOrUpdate(packageLine) > 0)
            {
                PackageLine.updateDirtyField(tripNo, task_object.getString("id"), entryNo, "1");
            }

            // Only the first initial package line of the trip is used; its details act as the
            // template for which units get a row.
            SafeJSONArray initialPackageLines = PackageLine.getInitialPackageLines(tripNo);

            SafeJSONArray packageLineDetails = null;

            if (initialPackageLines != null) {
                SafeJSONObject line = initialPackageLines.getJSONObject(0);
                if (line != null) {
                    String package_line_entry_no = line.getString("entryNo");
                    packageLineDetails = PackageLineDetail.getInitialPackageDetail(tripNo, package_line_entry_no);
                }
            }

            if (packageLineDetails != null) {
                for (int i = 0; i < packageLineDetails.length(); i++) {
                    SafeJSONObject packageLineDetail = packageLineDetails
                            .getJSONObject(i);

                    int count = 0;
                    // For each template detail, the first unit whose code matches its
                    // unitOfMeasure, ignoring case, is filled in and stored, and then the search
                    // stops. Example: templates PAL and BOX with units [box, PAL, CRT] store box
                    // and PAL, while CRT has no template and is skipped.
                    while (count < units.length()) {
                        SafeJSONObject unit = units.getJSONObject(count);

                        if (unit.getString("code").equalsIgnoreCase(
                                packageLineDetail.getString("unitOfMeasure"))) {
                            unit.putString("tripNo", tripNo);
                            unit.putString("task_id", task_object.getString("id"));
                            unit.putString("packageLineEntryNo",
                                    entryNo);
                            // The unit's code becomes both its actual and its stored unit of
                            // measure, and its description becomes the translated code; both
                            // quantities start at 0.
                            unit.putString("actualUnitOfMeasure", unit.getString("code"));
                            unit.putString("unitOfMeasure", unit.getString("code"));
                            unit.putString("translatedCode", unit.getString("description"));
                            unit.putString("deliveredQuantity", "0");
                            unit.putString("receivedQuantity", "0");
                            unit.putString("reasonMandatory", "0");
                            unit.putString("packageDetailsId",
                                    UIUtils.getRandomString());
                            unit.putString("created_at", Field.getDateTime());
                            unit.putString("updated_at", Field.getDateTime());
                            // Read back after the puts so the dirty-flag lookup uses exactly the
                            // unit code that was stored.
                            String unitOfMeasure = unit.getString("unitOfMeasure");

                            if(PackageLineDetail.addOrUpdate(unit) > 0)
                            {
                                PackageLineDetail.updateDirtyData(tripNo, task_object.getString("id"), entryNo, unitOfMeasure, "1");
                            }

                            break;
                        }
                        count++;
                    }
                }
            }

            // The instruction detail has an empty description and a random line number and id. It
            // is handed on with the task id and the shared shipment number.
            SafeJSONObject instructionsDetails = new SafeJSONObject();
            String line_no = UIUtils.getRandomString();
            String id = UIUtils.getRandomString();
            instructionsDetails.put("description", "");
            instructionsDetails.put("lineNo", line_no);
            instructionsDetails.put("created_at", Field.getDateTime());
            instructionsDetails.put("updated_at", Field.getDateTime());
            instructionsDetails.put("instructionDetailId", id);

            InstructionsDetail.handleInstructionDetail(tripNo, task_object.getString("id"), shipment_no, instructionsDetails);


            // The task is reloaded in upload form and queued as a task_add_manual livestream
            // event. The insert result is only logged, so a failure here does not change the
            // returned id.
            SafeJSONObject data = Task.getTaskForUpload(task_object.getString("id"));
            long storeState = LiveStream.insert(task_object.getString("driverId"), tripNo, task_object.getString("id"), task_object.getString("status"),
                    "task_add_manual", data);
            Logger.debug("livestream: add manual task result = " + storeState);
        }

        return task_object.getString("id");
    }
}
