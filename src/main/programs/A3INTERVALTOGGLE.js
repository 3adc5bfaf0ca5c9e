// @name Interval toggle
// @enabled
// @schedule interval 15 Light Lights to toggle
// Pick lights in the schedule: each one is toggled every 15 minutes.
module.toggle();
